/*
 * Hosts the playground's pager of code editor tabs plus one output tab. In web mode (editor mode
 * 2) it adds HTML, CSS and JS editors at positions 0 to 2 and the output at 3; otherwise it adds
 * one editor at 0 and the output at 1. Opening the output page hides the keyboard and calls
 * refreshOutput. That method either shows the combined web code or compiles through the lazily
 * created CodeManager, asking for input first when needed. Child fragments register through
 * onFragmentCreated, and the latest output and loading mode are replayed onto fragments created
 * later.
 */
package com.zenradex.app.fragments.playground;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.android.volley.Response;
import com.zenradex.app.CodeManager;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.TextInputDialog;
import com.zenradex.app.fragments.PagerFragment;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.web.CompileResult;

public class PlaygroundPagerFragment extends PagerFragment implements CodeEditorFragment.RunListener {

    /**
     * Editor fragments keyed by pager position, filled in initializeCodeFragment and cleared in
     * onDestroyView, so theme, loading and menu calls reach only registered editors.
     */
    private SparseArray<CodeEditorFragment> codeFragments = new SparseArray<>();
    private CodeOutputFragment outputFragment;
    private CodeManager codeManager;
    private int outputPosition;
    /**
     * Kept so an output fragment created after a compile can be given the result straight away.
     */
    private String latestOutput = "";
    /**
     * -1 means no loading mode has been set yet, so newly created fragments are left as they are.
     */
    private int loadingMode = -1;
    /**
     * Makes sure only the first editor registered on the visible page takes focus, once per
     * fragment instance.
     */
    private boolean isKeyboardShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_playground);
        setHasOptionsMenu(true);
        // Web mode shows separate HTML, CSS and JS tabs before the output tab
        boolean isHtml = getApp().getSettings().getCodeEditorMode(getCodeManager().getLanguage()) == 2;
        // For example, web mode gives html 0, css 1, js 2, output 3; any other mode gives editor
        // 0, output 1.
        outputPosition = isHtml ? 3 : 1;
        String displayName = getString(R.string.code_editor_display_language);
        String lang = getCodeManager().getLanguage();
        // Falls back to the default language string when the code manager has none.
        if (lang == null || lang.equals("")) {
            lang = getString(R.string.code_editor_language);
        }
        switch (lang) {
            case "web":
            case "css":
            case "html":
            case "js":
                displayName = getString(R.string.code_editor_html_display_language);
                break;
            case "php":
                // The PHP tab is titled with the language in upper case.
                displayName = getCodeManager().getLanguage().toUpperCase();
                break;
        }

        // Tabs are added only on a fresh creation, not when savedInstanceState is present.
        if (savedInstanceState == null) {
            BundleBuilder builder = new BundleBuilder().putInt("page_position", 0);
            // In web mode the first tab always edits HTML, even if the stored language is css or
            // js.
            String language = isHtml ? "html" : lang;
            addFragment(displayName, CodeEditorFragment.class, builder.putString("code_language", language).toBundle());
            if (isHtml) {
                addFragment(R.string.code_editor_css_display_language, CodeEditorFragment.class,
                        new BundleBuilder()
                                .putInt("page_position", 1)
                                .putString("code_manager_key", "css")
                                .putString("code_language", "css")
                                .toBundle());
                addFragment(R.string.code_editor_js_display_language, CodeEditorFragment.class,
                        new BundleBuilder()
                                .putInt("page_position", 2)
                                .putString("code_manager_key", "js")
                                .putString("code_language", "js")
                                .toBundle());
            }
            addFragment(R.string.page_title_playground_output, CodeOutputFragment.class, new BundleBuilder()
                    .putInt("page_position", outputPosition)
                    .toBundle());
        }
    }


    @Override
    public boolean isMenuEnabled() {
        // The menu is enabled only for unedited default code when no user is signed in.
        return getCodeManager().isDefaultCode() && !getApp().getUserManager().isAuthenticated();
    }

    @Override
    public void runClick() {
        // Switches to the output page; the output is refreshed through onPageSelected when that
        // page is selected.
        setPage(outputPosition);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        for (int i = 0; i < codeFragments.size(); i++) {
            // Detaches the listener so a destroyed editor no longer calls back into this pager.
            codeFragments.valueAt(i).setRunListener(null);
        }
        codeFragments.clear();
    }

    public void refreshOutput() {
        // Nothing is shown or compiled until the code has loaded.
        if (!getCodeManager().isLoaded())
            return;

        String lng = getCodeManager().getLanguage();
        boolean isWeb = getApp().getSettings().getCodeEditorMode(lng) == 2;
        // Web output is the code itself, so it is set at once; other languages clear the output
        // and show loading until the compile response arrives.
        if (isWeb)
            latestOutput = getCodeManager().getWebCode();
        else {
            latestOutput = "";
            setLoadingMode(LoadingView.MODE_LOADING);
        }
        if (outputFragment != null) {
            outputFragment.setCode(latestOutput);
        }
        // Web mode still reaches compile with empty input, but the response handler ignores it in
        // web mode.
        if (!isWeb && getCodeManager().needsInput())
            promptInput();
        else
            compile("");
    }

    private void promptInput() {
        TextInputDialog dialog = TextInputDialog.build(getContext())
                .setTitle(R.string.playground_input_title)
                .setHint(R.string.playground_input_hint)
                .setPositiveButton(R.string.code_run)
                .setNegativeButton(R.string.action_cancel)
                .create();
        dialog.setListener(new TextInputDialog.Listener() {
            @Override
            public void onSubmit(String value) {
                compile(value);
            }

            @Override
            public void onCancel() {
                // Cancelling still runs the code, with empty input, so the loading state is always
                // resolved by a response.
                compile("");
            }
        });
        dialog.show(getChildFragmentManager());
    }

    private void compile(String input) {
        getCodeManager().compile(input, new Response.Listener<CompileResult>() {
            @Override
            public void onResponse(CompileResult response) {
                // Drops responses that arrive after the fragment is gone, or when the mode is web,
                // whose output was already set locally.
                if (!isAlive() || getApp().getSettings().getCodeEditorMode(getCodeManager().getLanguage()) == 2)
                    return;

                if (response.isSuccessful()) {
                    setLoadingMode(LoadingView.MODE_HIDDEN);
                    latestOutput = response.getOutput();
                } else {
                    // On failure latestOutput keeps the empty value set in refreshOutput, so the
                    // output tab shows the error state with no text.
                    setLoadingMode(LoadingView.MODE_ERROR);
                }
                if (outputFragment != null)
                    outputFragment.setCode(latestOutput);
            }
        });
    }

    @Override
    public void onPageSelected(int page) {
        super.onPageSelected(page);
        if (page == outputPosition) {
            getApp().hideSoftKeyboard();
            refreshOutput();
        }
    }

    public void setTheme(int theme) {
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof CodeEditorFragment)
                ((CodeEditorFragment) fragment).setTheme(theme);
        }
    }

    @Override
    protected void onFragmentCreated(Fragment fragment, int position) {
        super.onFragmentCreated(fragment, position);
        // Every child of this pager is assumed to be a CodeFragment; any other type fails the
        // cast.
        initializeCodeFragment(position, (CodeFragment) fragment);
    }

    public void initializeCodeFragment(int position, CodeFragment codeFragment) {
        if (codeFragment instanceof CodeEditorFragment) {
            CodeEditorFragment editorFragment = (CodeEditorFragment) codeFragment;
            codeFragments.put(position, editorFragment);
            editorFragment.setRunListener(this);
            // Focuses only the editor on the page currently shown, which brings up the keyboard
            // once.
            if (!isKeyboardShown && position == viewPager.getCurrentItem()) {
                editorFragment.focusOnCode();
                isKeyboardShown = true;
            }
        }

        if (codeFragment instanceof CodeOutputFragment) {
            outputFragment = (CodeOutputFragment) codeFragment;
            outputFragment.setCode(latestOutput);
        }

        // Replays the last loading mode so late-created fragments match the others.
        if (loadingMode != -1)
            codeFragment.setLoadingMode(loadingMode);
    }

    private void setLoadingMode(int mode) {
        if (mode == -1)
            return;
        loadingMode = mode;
        for (int i = 0; i < codeFragments.size(); i++) {
            codeFragments.valueAt(i).setLoadingMode(mode);
        }
        if (outputFragment != null)
            outputFragment.setLoadingMode(mode);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu, menu);
        menu.findItem(R.id.action_theme).setChecked(getApp().getSettings().getCodeEditorTheme() == CodeEditorFragment.THEME_DARK);
        menu.findItem(R.id.action_reset);
        menu.findItem(R.id.action_reset_size);
        menu.findItem(R.id.action_comment_line);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_theme) {
            // The checked state is toggled by hand and pushed to every registered editor.
            item.setChecked(!item.isChecked());
            for (int i = 0; i < codeFragments.size(); i++) {
                codeFragments.valueAt(i).onThemeItemChecked(item.isChecked());
            }
            return true;
        }

        int position = viewPager.getCurrentItem();
        // Other items go to the fragment on the visible page, either the output fragment or the
        // editor at that position; it is null if not yet created.
        Fragment fragment = position == outputPosition ? outputFragment : codeFragments.get(position);
        if (fragment != null && fragment.onOptionsItemSelected(item))
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getDefaultPage() {
        // css and js open on tabs 1 and 2, matching the positions used in web mode.
        switch (codeManager.getLanguage()) {
            case "css":
                return 1;
            case "js":
                return 2;
            default:
                return getApp().getResources().getInteger(R.integer.code_editor_default_tab);
        }
    }

    public CodeManager getCodeManager() {
        // Created once from the fragment arguments and reused for every later call.
        if (codeManager == null) {
            codeManager = new CodeManager(getArguments());
        }
        return codeManager;
    }

    @Override
    public int getMenuId() {
        return R.id.navigation_action_playground;
    }
}
