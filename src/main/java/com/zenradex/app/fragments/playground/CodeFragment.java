/*
 * Loads a playground code page through a CodeManager, shows its loading and error state, and runs
 * the save, save-as, share and unsaved-changes prompts for it. When the fragment sits inside a
 * PlaygroundPagerFragment, the manager comes from that parent, so sibling pages share one manager
 * and its load state. Otherwise the manager is built from the arguments. onViewCreated either
 * starts a load or goes straight to onCodeLoaded, which subclasses extend. Saving runs from
 * promptSaveCode to a name dialog or a save-changes dialog, then to saveCode, which reports to a
 * snackbar and to any NavigationPromptListener.
 */
package com.zenradex.app.fragments.playground;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Response;
import com.zenradex.app.CodeManager;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.dialogs.SaveCodeDialog;
import com.zenradex.app.dialogs.ShareDialog;
import com.zenradex.app.dialogs.TextInputDialog;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.web.CodeResult;

import java.util.regex.Pattern;

public abstract class CodeFragment extends AppFragment {

    public static final String POSITION_KEY = "page_position";

    /**
     * Prompt modes. SAVE and SAVE_AS require login first and come from the menu. NOTIFY comes from
     * promptNavigate, skips that early check and offers "don't save" instead of cancel.
     */
    private static int SAVE_PROMPT_MODE_SAVE = 0;
    private static int SAVE_PROMPT_MODE_SAVE_AS = 1;
    private static int SAVE_PROMPT_MODE_NOTIFY = 2;

    private CodeManager codeManager;
    /**
     * One-shot pass set just before opening login, so the next interceptNavigation lets that move
     * through even when there are unsaved changes.
     */
    private boolean allowSingleNavigation;
    private LoadingView loadingView;
    /**
     * Kept so that a mode set before the view exists is applied in onViewCreated.
     */
    private int loadingMode = LoadingView.MODE_HIDDEN;
    /**
     * Set by a failed load; setUserVisibleHint uses it to recover when the page is shown again.
     */
    private boolean isCodeLoadFailed;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.internet_connection_failed);
        // Replays any mode chosen while there was no view.
        setLoadingMode(loadingMode);
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                onRetryClick();
            }
        });
        // A sibling page may already have loaded the shared manager; in that case there is no
        // second request.
        if (!getCodeManager().isLoaded()) {
            loadCode();
        } else {
            onCodeLoaded();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the retry callback so the loading view no longer reaches this fragment after its
        // view is gone.
        loadingView.setOnRetryListener(null);
    }

    public void setLoadingMode(int mode) {
        loadingMode = mode;
        if (loadingView != null)
            loadingView.setMode(mode);
    }

    public void setTheme(int theme) {
        if (loadingView != null) {
            // Only THEME_DARK enables dark mode; any other value turns it off.
            loadingView.setDarkModeEnabled(theme == CodeEditorFragment.THEME_DARK);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Fragment fragment = getParentFragment();
        // Registers with the pager only when embedded with arguments; a missing POSITION_KEY reads
        // as 0.
        if (fragment instanceof PlaygroundPagerFragment && getArguments() != null) {
            // embedded
            int position = getArguments().getInt(POSITION_KEY);
            ((PlaygroundPagerFragment) fragment).initializeCodeFragment(position, this);
        }
    }

    public abstract void setCode(String code);

    public CodeManager getCodeManager() {
        // Resolved on first use and then cached, so every later call returns the same manager.
        if (codeManager == null) {
            Fragment fragment = getParentFragment();
            if (fragment instanceof PlaygroundPagerFragment)
                codeManager = ((PlaygroundPagerFragment) fragment).getCodeManager();
            else
                codeManager = new CodeManager(getArguments());
        }
        return codeManager;
    }

    protected void onRetryClick() {
        // Skips the reload if the shared manager finished loading in the meantime, for example
        // through a sibling page.
        if (!getCodeManager().isLoaded()) {
            loadCode();
        }
    }

    protected void loadCode() {
        setLoadingMode(LoadingView.MODE_LOADING);
        getCodeManager().load(new Response.Listener<CodeResult>() {
            @Override
            public void onResponse(CodeResult response) {
                // A failed load keeps the error view with its retry action, and the fault check
                // picks which message it shows.
                if (!response.isSuccessful()) {
                    isCodeLoadFailed = true;
                    // fault 256: the code is gone or private
                    loadingView.setErrorRes(response.getError().hasFault(256)
                            ? R.string.playground_code_not_found : R.string.internet_connection_failed);
                    setLoadingMode(LoadingView.MODE_ERROR);
                } else {
                    setLoadingMode(LoadingView.MODE_HIDDEN);
                    onCodeLoaded();
                }
            }
        });
    }

    /**
     * Clears the failure flag; an override that skips super leaves isCodeLoadFailed set.
     */
    protected void onCodeLoaded() {
        isCodeLoadFailed = false;
    }

    @Override
    public boolean interceptNavigation() {
        // Consumes the one-shot pass: the first call after login is chosen returns false, and
        // later calls check again.
        if (allowSingleNavigation) {
            allowSingleNavigation = false;
            return false;
        }
        // Otherwise navigation is intercepted exactly when the manager reports unsaved changes.
        return getCodeManager().hasChanges();
    }

    @Override
    public void promptNavigate(NavigationPromptListener listener) {
        if (getCodeManager().hasChanges())
            promptSaveCode(SAVE_PROMPT_MODE_NOTIFY, listener);
    }

    protected void onCodeSaved() {
    }

    protected void saveCode(final Response.Listener<CodeResult> listener) {

        final CodeManager codeManager = getCodeManager();
        // Unnamed code gets a generated default name before the request is sent.
        if (codeManager.getName() == null)
            codeManager.setName(CodeManager.generateDefaultCodeName(getContext()));

        // Stays shown until the save responds, then is reused with the result text and a short
        // duration.
        final Snackbar snackbar = Snackbar.make(getSnackBarView(), R.string.playground_saving, Snackbar.LENGTH_INDEFINITE);
        snackbar.show();
        codeManager.save(new Response.Listener<CodeResult>() {
            @Override
            public void onResponse(CodeResult response) {
                int message = response.isSuccessful() ? R.string.playground_saved : R.string.playground_saved_failed;
                snackbar.setText(message);
                snackbar.setDuration(Snackbar.LENGTH_SHORT);
                snackbar.show();
                // Runs on success and on failure alike, before the caller's listener.
                onCodeSaved();
                if (listener != null)
                    listener.onResponse(response);
            }
        });
    }

    protected void promptSaveCode(final int mode, final NavigationPromptListener listener) {
        // NOTIFY skips this check, so the leave prompt still appears for a logged-out user;
        // submitting the name dialog checks login again.
        if (mode != SAVE_PROMPT_MODE_NOTIFY && !checkAuthentication())
            return;
        final CodeManager codeManager = getCodeManager();
        getApp().hideSoftKeyboard();

        // The name dialog opens when the code is unnamed, on save-as, or when its owner id differs
        // from the current user, as for someone else's code. Otherwise NOTIFY asks save or don't
        // save, and SAVE saves at once.
        if (codeManager.getName() == null || mode == SAVE_PROMPT_MODE_SAVE_AS
                || codeManager.getUserId() != getApp().getUserManager().getId()) {
            promptSaveNewCode(mode, listener);
        } else {
            if (mode == SAVE_PROMPT_MODE_NOTIFY)
                promptSaveChanges(listener);
            else
                saveCode(null);
        }
    }

    private void promptSaveNewCode(final int mode, final NavigationPromptListener navigationPromptListener) {
        final TextInputDialog.Builder<SaveCodeDialog> builder = SaveCodeDialog.build(getContext());
        builder.setTitle(R.string.playground_save_code_title);
        builder.setHint(R.string.playground_rename_hint);
        builder.setSelectValue(true);
        String name = getCodeManager().getName();
        // An empty or whitespace-only name is replaced by the generated default.
        if (name == null || name.trim().length() == 0)
            name = CodeManager.generateDefaultCodeName(getContext());
        builder.setValue(name);
        builder.setPositiveButton(R.string.action_save);
        if (mode == SAVE_PROMPT_MODE_NOTIFY)
            builder.setNegativeButton(R.string.action_dont_save);
        else
            builder.setNegativeButton(R.string.action_cancel);
        final SaveCodeDialog dialog = builder.create();
        // The entered name is checked against a non-whitespace pattern, and the empty-name error
        // is shown when the check fails.
        dialog.addValidator(Pattern.compile("\\S+"), getString(R.string.playground_rename_empty_error));
        dialog.setListener(new TextInputDialog.Listener() {
            @Override
            public void onSubmit(String text) {
                // When not logged in, this stops here and the login prompt opens instead.
                if (!checkAuthentication())
                    return;

                codeManager.setName(text);
                // Save-as and foreign code become a new code with the chosen visibility. Renaming
                // one's own code keeps it as the same code.
                if (mode == SAVE_PROMPT_MODE_SAVE_AS || codeManager.getUserId() != getApp().getUserManager().getId()) {
                    codeManager.setAsNewCode();
                    codeManager.setPublic(dialog.isPublicChecked());
                }
                getApp().getActivity().invalidatePreviousFragment();
                saveCode(new Response.Listener<CodeResult>() {
                    @Override
                    public void onResponse(CodeResult response) {
                        // Navigation is allowed to go on only when the save succeeded.
                        if (navigationPromptListener != null)
                            navigationPromptListener.onAction(response.isSuccessful());
                    }
                });
            }

            @Override
            public void onCancel() {
                if (navigationPromptListener != null) {
                    // Dismissing or "don't save" lets navigation go on without saving.
                    navigationPromptListener.onAction(true);
                }
            }
        });
        dialog.show(getChildFragmentManager());
    }

    private void promptSaveChanges(final NavigationPromptListener navigationPromptListener) {
        MessageDialog.Listener l = new MessageDialog.Listener() {
            @Override
            public void onResult(int button) {
                // Only the positive button saves; any other result lets navigation go on unsaved.
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    saveCode(new Response.Listener<CodeResult>() {
                        @Override
                        public void onResponse(CodeResult response) {
                            if (navigationPromptListener != null)
                                navigationPromptListener.onAction(response.isSuccessful());
                        }
                    });
                } else {
                    if (navigationPromptListener != null)
                        navigationPromptListener.onAction(true);
                }
            }
        };

        MessageDialog.create(getContext(), R.string.playground_save_code_changes_title,
                R.string.playground_save_code_changes_message, R.string.action_save, R.string.action_dont_save, l)
                .show(getChildFragmentManager());
    }

    protected boolean checkAuthentication() {
        return checkAuthentication(R.string.playground_login_required);
    }

    protected boolean checkAuthentication(@StringRes int messageRes) {
        // Shows a login dialog and returns false. Choosing login sets the one-shot pass, so moving
        // to LoginFragment is not blocked by unsaved changes.
        if (!getApp().getUserManager().isAuthenticated()) {
            MessageDialog.Listener l = new MessageDialog.Listener() {
                @Override
                public void onResult(int button) {
                    if (button == DialogInterface.BUTTON_POSITIVE) {
                        allowSingleNavigation = true;
                        navigate(LoginFragment.createBackStackAware());
                    }
                }
            };
            MessageDialog.create(getContext(), R.string.quiz_login_hint_title,
                    messageRes, R.string.action_login, R.string.action_not_now, l)
                    .show(getChildFragmentManager());
            return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save, save-as and share act only after the code has loaded; before that, every item goes
        // to super.
        if (getCodeManager().isLoaded()) {
            switch (item.getItemId()) {
                case R.id.action_save:
                    promptSaveCode(SAVE_PROMPT_MODE_SAVE, null);
                    return true;
                case R.id.action_save_as:
                    promptSaveCode(SAVE_PROMPT_MODE_SAVE_AS, null);
                    return true;
                case R.id.action_share:
                    shareCode();
                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void shareCode() {
        // Sharing needs a saved state and a public id; if either is missing, the user is offered a
        // save first.
        if (getCodeManager().hasChanges() || getCodeManager().getPublicId() == null) {
            MessageDialog.Listener l = new MessageDialog.Listener() {
                @Override
                public void onResult(int button) {
                    if (button == DialogInterface.BUTTON_POSITIVE)
                        promptSaveCode(SAVE_PROMPT_MODE_SAVE, null);
                }
            };
            MessageDialog.create(getContext(), R.string.action_share, R.string.playground_share_save_required,
                    R.string.action_save, R.string.action_cancel, l).show(getChildFragmentManager());
        } else {
            // For public id "abc", the link is the share base followed by "playground/abc/".
            String shareText = getString(R.string.playground_code_share_text,
                    ShareDialog.getShareUriBase() + "playground/" + getCodeManager().getPublicId() + "/");
            ShareDialog.share(shareText);
        }
    }

    public View getSnackBarView() {
        Fragment parentFragment = getParentFragment();
        // When nested, the snackbar attaches to the parent's view; otherwise it uses this
        // fragment's own view.
        return (parentFragment == null ? this : parentFragment).getView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // For a page whose load failed: if the shared manager has since loaded, the error is
        // hidden and loading finishes; if a load is still running, loadCode is called again.
        if (isVisibleToUser && isCodeLoadFailed) {
            if (getCodeManager().isLoaded()) {
                loadingView.setMode(LoadingView.MODE_HIDDEN);
                onCodeLoaded();
            }
            if (getCodeManager().isLoading()) {
                loadCode();
            }
        }
    }
}
