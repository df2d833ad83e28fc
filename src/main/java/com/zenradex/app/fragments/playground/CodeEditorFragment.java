/*
 * Shows one piece of playground code in an editable text field, writes every user edit back to the
 * code manager and colours the text with syntax spans. The `codeKey` argument picks the slot: CSS,
 * JS or the main source. A user edit goes through `afterTextChanged`, which stores the text and
 * schedules a delayed highlight. `setCode` raises `isUpdatingText` so that its own `setText` skips
 * the write-back. The run button either hands off to a `RunListener` or compiles the code and
 * shows the output. The title and options menu are set up only when the fragment is not inside a
 * `PlaygroundPagerFragment`.
 */
package com.zenradex.app.fragments.playground;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.parsers.SpanStyle;
import com.zenradex.app.parsers.SyntaxHighlighter;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.web.CompileResult;

import java.util.List;

public class CodeEditorFragment extends CodeFragment implements TextWatcher {

    /**
     * The value "css" selects the CSS slot and "js" selects the JS slot. Any other value, or none,
     * selects the main source.
     */
    public static final String ARG_CODE_KEY = "code_manager_key";
    /**
     * When this argument is absent, the code manager's language is used instead. A null language
     * or "web" is highlighted and commented as html.
     */
    public static final String ARG_LANGUAGE = "code_language";

    /**
     * `applyTheme` only checks for `THEME_DARK`, so any value other than `THEME_DARK` gets the
     * light colours.
     */
    public static final int THEME_LIGHT = 1;
    public static final int THEME_DARK = 2;
    /**
     * Size in sp. It is applied when the view is created and again by the reset-size menu item.
     */
    private static final float DEFAULT_TEXT_SIZE = 14;

    private EditText editor;
    private TextView outputView;
    private String codeKey;
    private String language;
    private int theme;
    /**
     * Snapshot taken when the code loads. The reset menu item restores it to both the editor and
     * the code manager.
     */
    private String loadedCode;
    /**
     * True only while `setCode` is replacing the text, so that `afterTextChanged` neither writes
     * back nor reschedules.
     */
    private boolean isUpdatingText;
    private RunListener runListener;

    private final SyntaxHighlighter highlighter = new SyntaxHighlighter();
    /**
     * A `Handler` built without a looper binds to the looper of the thread that creates the
     * fragment.
     */
    private final Handler handler = new Handler();
    /**
     * One shared `Runnable` lets `removeCallbacks` cancel a pending highlight before a new one is
     * posted.
     */
    private final Runnable highlightTask = new Runnable() {
        @Override
        public void run() {
            highlight();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            codeKey = args.getString(ARG_CODE_KEY);
            language = args.getString(ARG_LANGUAGE);
        }
        // Falls back to the code manager's language when no argument supplied one.
        if (language == null)
            language = getCodeManager().getLanguage();
        theme = getApp().getSettings().getCodeEditorTheme();
        // A fragment with no parent fragment also counts as standalone.
        if (isStandalone()) {
            setName(R.string.page_title_playground);
            setHasOptionsMenu(true);
        }
    }

    private boolean isStandalone() {
        return !(getParentFragment() instanceof PlaygroundPagerFragment);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_code_editor, container, false);
        editor = (EditText) view.findViewById(R.id.code_editor);
        editor.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE);
        // The listener is attached before any text is set, which is why `setCode` needs the
        // `isUpdatingText` guard.
        editor.addTextChangedListener(this);
        outputView = (TextView) view.findViewById(R.id.code_editor_output);
        view.findViewById(R.id.code_run_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                run();
            }
        });
        // Also schedules the first highlight, since `applyTheme` ends with `scheduleHighlight(0)`.
        applyTheme();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancels a queued highlight before the views go away. The listener is removed while
        // `editor` is still non-null.
        handler.removeCallbacks(highlightTask);
        editor.removeTextChangedListener(this);
        super.onDestroyView();
        // `setCode`, `focusOnCode`, `highlight` and `toggleCommentLine` all check `editor` for
        // null after this.
        editor = null;
        outputView = null;
    }

    @Override
    protected void onCodeLoaded() {
        super.onCodeLoaded();
        // Keeps the loaded text so that the reset item can restore it later.
        loadedCode = readCode();
        setCode(loadedCode);
    }

    private String readCode() {
        if ("css".equals(codeKey))
            return getCodeManager().getCssCode();
        if ("js".equals(codeKey))
            return getCodeManager().getJsCode();
        return getCodeManager().getSourceCode();
    }

    /**
     * Uses the same key mapping as `readCode`, so edits land in the slot that was read.
     */
    private void writeCode(String code) {
        if ("css".equals(codeKey))
            getCodeManager().setCssCode(code);
        else if ("js".equals(codeKey))
            getCodeManager().setJsCode(code);
        else
            getCodeManager().setSourceCode(code);
    }

    @Override
    public void setCode(String code) {
        // Does nothing while no view exists.
        if (editor == null)
            return;
        // `EditText.setText` fires the `TextWatcher` callbacks synchronously, so the flag must be
        // set before the call and cleared after it. The highlight then runs with no delay.
        isUpdatingText = true;
        editor.setText(code == null ? "" : code);
        isUpdatingText = false;
        scheduleHighlight(0);
    }

    public void setRunListener(RunListener runListener) {
        this.runListener = runListener;
    }

    public void focusOnCode() {
        if (editor != null)
            getApp().showSoftKeyboard(editor);
    }

    @Override
    public void setTheme(int theme) {
        super.setTheme(theme);
        this.theme = theme;
        applyTheme();
    }

    public void onThemeItemChecked(boolean isDark) {
        int newTheme = isDark ? THEME_DARK : THEME_LIGHT;
        getApp().getSettings().setCodeEditorTheme(newTheme);
        setTheme(newTheme);
    }

    private void applyTheme() {
        // The highlighter gets the theme even without a view, so the next highlight uses it.
        highlighter.setTheme(theme);
        if (editor == null)
            return;
        boolean isDark = theme == THEME_DARK;
        editor.setBackgroundColor(isDark ? Color.parseColor("#263238") : Color.WHITE);
        editor.setTextColor(isDark ? Color.parseColor("#eeffff") : Color.parseColor("#4d4d4c"));
        // Span colours depend on the theme, so the text is recoloured after every theme change.
        scheduleHighlight(0);
    }

    /**
     * With a `RunListener` set, the click is only forwarded. Otherwise the loading view is shown
     * while compiling; success hides it and shows the output, and failure switches it to error
     * mode and leaves the output untouched.
     */
    private void run() {
        getApp().hideSoftKeyboard();
        if (runListener != null) {
            runListener.runClick();
            return;
        }
        setLoadingMode(LoadingView.MODE_LOADING);
        getCodeManager().compile(new Response.Listener<CompileResult>() {
            @Override
            public void onResponse(CompileResult response) {
                // The response can arrive after the fragment has gone, so it is ignored then.
                if (!isAlive())
                    return;
                setLoadingMode(response.isSuccessful() ? LoadingView.MODE_HIDDEN : LoadingView.MODE_ERROR);
                if (response.isSuccessful()) {
                    outputView.setVisibility(View.VISIBLE);
                    outputView.setText(response.getOutput());
                }
            }
        });
    }

    /**
     * Debounce: each call drops the pending run and posts afresh. For example, edits at 0, 100 and
     * 250 ms with a 300 ms delay give one highlight at about 550 ms.
     */
    private void scheduleHighlight(int delayMillis) {
        handler.removeCallbacks(highlightTask);
        handler.postDelayed(highlightTask, delayMillis);
    }

    /**
     * Removes every `ForegroundColorSpan` first, then reparses the whole text. If the parser
     * throws, the text is left with no colour.
     */
    private void highlight() {
        if (editor == null)
            return;
        Editable text = editor.getText();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class))
            text.removeSpan(span);
        List<SpanStyle> spans;
        try {
            spans = highlighter.parse(getExtension(), text.toString());
        } catch (RuntimeException e) {
            return;
        }
        for (SpanStyle span : spans) {
            // Clamps parser offsets to the current text, because `setSpan` throws on out-of-range
            // positions. For example, a span of 5..20 on 12 characters becomes 5..12, and empty or
            // inverted ranges are skipped.
            int start = Math.max(0, span.getStart());
            int end = Math.min(text.length(), span.getEnd());
            if (start < end)
                text.setSpan(new ForegroundColorSpan(span.getColor()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private String getExtension() {
        // The "web" language maps to html. Any other language string is used as the extension
        // unchanged.
        if (language == null || language.equals("web"))
            return "html";
        return language;
    }

    /**
     * Finds the line around the cursor and comments or uncomments it. For "a\nfoo" with the cursor
     * at 4, `lineStart` = `lastIndexOf('\n', 3)` + 1 = 2 and `lineEnd` = the text length 5, so the
     * line is "foo". With JS tokens this gives "// foo", and "  // foo" becomes "  foo".
     */
    private void toggleCommentLine() {
        if (editor == null)
            return;
        Editable text = editor.getText();
        // `getSelectionStart` can return -1 with no cursor, so it is clamped to 0. At 0,
        // `lastIndexOf(…, -1)` gives -1 and `lineStart` becomes 0.
        int cursor = Math.max(0, editor.getSelectionStart());
        int lineStart = text.toString().lastIndexOf('\n', cursor - 1) + 1;
        int lineEnd = text.toString().indexOf('\n', cursor);
        if (lineEnd == -1)
            lineEnd = text.length();
        String line = text.subSequence(lineStart, lineEnd).toString();
        String[] tokens = getCommentTokens();
        String trimmed = line.trim();
        String result;
        // `endsWith("")` is always true, so for single-token languages only the prefix decides.
        if (trimmed.startsWith(tokens[0]) && trimmed.endsWith(tokens[1])) {
            String inner = trimmed.substring(tokens[0].length(), trimmed.length() - tokens[1].length()).trim();
            // Keeps the original leading whitespace in front of the uncommented text.
            result = line.substring(0, line.indexOf(trimmed)) + inner;
        } else {
            result = tokens[0] + " " + line + (tokens[1].isEmpty() ? "" : " " + tokens[1]);
        }
        text.replace(lineStart, lineEnd, result);
    }

    /**
     * Returns the opening and closing tokens. The closing token is empty for line-comment
     * syntaxes, and unlisted extensions get "//".
     */
    private String[] getCommentTokens() {
        String extension = getExtension();
        switch (extension) {
            case "py":
            case "rb":
            case "r":
            case "sh":
                return new String[]{"#", ""};
            case "html":
                return new String[]{"<!--", "-->"};
            case "css":
                return new String[]{"/*", "*/"};
            case "sql":
                return new String[]{"--", ""};
            default:
                return new String[]{"//", ""};
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu, menu);
        MenuItem themeItem = menu.findItem(R.id.action_theme);
        if (themeItem != null)
            themeItem.setChecked(theme == THEME_DARK);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_theme:
                // The checked state is flipped here and then read back as the new dark/light
                // choice.
                item.setChecked(!item.isChecked());
                onThemeItemChecked(item.isChecked());
                return true;
            case R.id.action_reset:
                // `setCode` suppresses the write-back, so `writeCode` is needed to reset the
                // stored code as well.
                setCode(loadedCode);
                writeCode(loadedCode);
                return true;
            case R.id.action_reset_size:
                if (editor != null)
                    editor.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE);
                return true;
            case R.id.action_comment_line:
                toggleCommentLine();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Required by `TextWatcher`; only `afterTextChanged` does work.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Skips changes made by `setCode`.
        if (isUpdatingText)
            return;
        writeCode(s.toString());
        // Every user edit is stored at once, but the highlight waits until 300 ms pass with no
        // further typing.
        scheduleHighlight(300);
    }

    /**
     * Lets a host take over the run button instead of the built-in compile.
     */
    public interface RunListener {
        void runClick();
    }
}
