/*
 * Builds the editor's starting state from a fragment argument Bundle, and creates the editor
 * fragments that carry that Bundle. The static factories choose CodeEditorFragment when the
 * settings' editor mode for the language is 0 and PlaygroundPagerFragment for any other mode. They
 * write ids, the language or raw code text under the ARG_ keys. The constructor reads those keys
 * and loads, in priority order, a public id, a positive code id, a positive sample id, or default
 * text. When isOneApp is true, resources are looked up by names built from the language.
 */
package com.zenradex.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenradex.app.dialogs.TextInputDialog;
import com.zenradex.app.fragments.playground.CodeEditorFragment;
import com.zenradex.app.fragments.playground.PlaygroundPagerFragment;
import com.zenradex.core.CodeManagerBase;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.util.StringUtils;

import java.util.regex.Pattern;

public class CodeManager extends CodeManagerBase {

    /**
     * Bundle keys that the factories write and initialize reads; changing one side alone breaks
     * the handoff.
     */
    public static final String ARG_CODE_ID = "code_id";
    public static final String ARG_CODE_SAMPLE_ID = "sample_id";
    public static final String ARG_CODE_PUBLIC_ID = "public_id";
    public static final String ARG_CODE_LANGUAGE = "code_language";
    public static final String ARG_CODE_TEXT = "code_text";

    public CodeManager(Bundle args) {
        // The web service reaches the base class first, so the inherited initialize overloads
        // called next have it available.
        super(App.getInstance().getWebService());
        initialize(args);
    }

    private void initialize(Bundle args) {
        App app = App.getInstance();

        // -1 and null mean "not given"; a null Bundle keeps them all and falls through to the
        // default-text branch.
        int codeId = -1;
        int sampleId = -1;
        String publicId = null;
        String language = null;
        String codeText = null;
        String textLanguage = null;
        if (args != null) {
            codeId = args.getInt(ARG_CODE_ID, -1);
            sampleId = args.getInt(ARG_CODE_SAMPLE_ID, -1);
            publicId = args.getString(ARG_CODE_PUBLIC_ID);
            language = args.getString(ARG_CODE_LANGUAGE);
            codeText = args.getString(ARG_CODE_TEXT);
            textLanguage = args.getString(CodeManager.ARG_CODE_LANGUAGE);
        }

        if (language == null) {
            language = app.getString(R.string.code_editor_language);
        }

        // textLanguage picks which of the three text slots codeText fills; when absent it follows
        // the already defaulted language, so the switch below never sees null.
        if (textLanguage == null)
            textLanguage = language;

        // A public id wins even when ids are also set, and ids must be positive, so the 0 the
        // factories write counts as absent. Example: createFragment(5) stores code_id 5, sample_id
        // 0 and no public id, which leads to initialize(language, 5).
        if (publicId != null) {
            initialize(language, publicId);
        } else if (codeId > 0) {
            initialize(language, codeId);
        } else if (sampleId > 0) {
            initializeSample(language, sampleId);
        } else {
            String textHtml = null;
            String textCss = null;
            String textJs = null;
            // The resource name is built from the language, e.g. "web" reads
            // "code_editor_default_code_web"; a missing name yields "" rather than null.
            if (app.isOneApp()) {
                int editorMode = app.getSettings().getCodeEditorMode(language);
                // mode 2: separate html, css and js editors
                if (editorMode == 2) {
                    textHtml = app.getStringById("code_editor_default_code_html", "");
                    textCss = app.getStringById("code_editor_default_code_css", "");
                    textJs = app.getStringById("code_editor_default_code_js", "");
                } else {
                    textHtml = app.getStringById("code_editor_default_code_" + language, "");
                }
            } else {
                // HTML always gets a default here, while CSS and JS defaults are loaded only in
                // mode 2 and otherwise stay null.
                textHtml = app.getString(R.string.code_editor_default_code);
                int editorMode = app.getSettings().getCodeEditorMode(language);
                if (editorMode == 2) {
                    textCss = app.getString(R.string.code_editor_css_code);
                    textJs = app.getString(R.string.code_editor_js_code);
                }
            }

            // Passed code replaces one slot: "css" fills CSS, "js" fills JS, and any other value
            // fills HTML. Example: with mode 2 and textLanguage "js", the default HTML and CSS
            // stay and only the JS is replaced.
            if (codeText != null) {
                switch (textLanguage) {
                    case "css":
                        textCss = codeText;
                        break;
                    case "js":
                        textJs = codeText;
                        break;
                    default:
                        textHtml = codeText;
                }
            }
            initialize(language, textHtml, textCss, textJs);
        }
    }

    @Override
    public Pattern getInputPattern() {
        String regex = null;
        App app = App.getInstance();
        if (app.isOneApp()) {
            regex = app.getStringById("code_editor_input_regex_" + getLanguage(), null);
        } else {
            regex = app.getString(R.string.code_editor_input_regex);
        }

        if (StringUtils.isNullOrWhitespace(regex))
            return null;
        return Pattern.compile(regex, Pattern.DOTALL | Pattern.MULTILINE);
    }


    /**
     * Code id 0 and a null public id leave the sample id as the only positive key, so initialize
     * takes the sample branch.
     */
    public static Fragment createSampleFragment(int sampleId, String language) {
        return createFragment(0, null, sampleId, language);
    }

    public static Fragment createSampleFragment(int sampleId) {
        return createFragment(0, null, sampleId, null);
    }

    public static Fragment createFragment() {
        return createFragment(0);
    }

    public static Fragment createFragment(int codeId) {
        return createFragment(codeId, null, 0, null);
    }

    public static Fragment createFragment(int codeId, String language) {
        return createFragment(codeId, null, 0, language);
    }

    public static Fragment createFragment(String publicId) {
        return createFragment(publicId, null);
    }

    public static Fragment createFragmentForLanguage(String language) {
        return createFragment(0, null, 0, language);
    }

    public static Fragment createFragment(String publicId, String language) {
        return createFragment(0, publicId, 0, language);
    }

    /**
     * A null language gets the resource default. In OneApp builds a public id starting with
     * uppercase "W" becomes "web" and lowercase "w" becomes "php"; other prefixes keep the
     * default. A language the caller passes is never overridden.
     */
    private static Fragment createFragment(int codeId, String publicId, int sampleId, String language) {
        App app = App.getInstance();

        if (language == null) {
            language = app.getString(R.string.code_editor_language);

            if (App.getInstance().isOneApp() && publicId != null) {
                if (publicId.startsWith("W")) {
                    language = "web";
                } else if (publicId.startsWith("w")) {
                    language = "php";
                }
            }
        }

        Fragment fragment;
        // Mode 0 means a single editor and any other mode the pager; createCode repeats this
        // check.
        if (app.getSettings().getCodeEditorMode(language) == 0) {
            fragment = new CodeEditorFragment();
        } else {
            fragment = new PlaygroundPagerFragment();
        }
        fragment.setArguments(new BundleBuilder()
                .putInt(ARG_CODE_ID, codeId)
                .putInt(ARG_CODE_SAMPLE_ID, sampleId)
                .putString(ARG_CODE_PUBLIC_ID, publicId)
                .putString(ARG_CODE_LANGUAGE, language)
                .toBundle());
        return fragment;
    }

    /**
     * Pre-fills the field with the current name; the caller handles the result through the
     * returned dialog.
     */
    public static TextInputDialog createRenameDialog(Context context, String name) {
        return TextInputDialog.build(context)
                .setTitle(R.string.playground_rename_title)
                .setHint(R.string.playground_rename_hint)
                .setValue(name)
                .setNegativeButton(R.string.action_cancel)
                .setPositiveButton(R.string.action_rename)
                .create();
    }

    public static Fragment createFragmentWithCode(String code, String language) {
        return createCode(code, language);
    }

    /**
     * No ids are written, so initialize takes the default-text branch and this code fills the slot
     * chosen by the language.
     */
    private static Fragment createCode(String code, String language) {
        App app = App.getInstance();
        Fragment fragment;
        if (app.getSettings().getCodeEditorMode(language) == 0) {
            fragment = new CodeEditorFragment();
        } else {
            fragment = new PlaygroundPagerFragment();
        }
        fragment.setArguments(new BundleBuilder()
                .putString(ARG_CODE_TEXT, code)
                .putString(ARG_CODE_LANGUAGE, language)
                .toBundle());
        return fragment;
    }

    public static String generateDefaultCodeName(Context context) {
        return "";
    }
}
