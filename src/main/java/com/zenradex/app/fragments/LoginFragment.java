/*
 * Shows the login screen and, on an initial navigation when an XApp is available, an XApp panel in
 * its place that can be dismissed with a cross-fade. Email and password, saved credentials and
 * social access tokens all go through the user manager behind a loading dialog. Success calls
 * returnFromLogin, which navigates back, and failures are turned into dialogs according to the
 * service fault. isLoginFragment is set in onCreateView, before onViewCreated reads it, so the
 * XApp header, list and footer are only looked up, and only touched by onAccountFound and
 * onXAppCancelled, when it is true.
 */
package com.zenradex.app.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.google.android.gms.auth.api.credentials.Credential;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.ActivateAccountDialog;
import com.zenradex.app.dialogs.LoadingDialog;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.dialogs.ResetPasswordDialog;
import com.zenradex.app.xapp.XAppManager;
import com.zenradex.core.web.AuthenticationResolver;
import com.zenradex.core.web.AuthenticationResult;
import com.zenradex.core.web.ServiceError;

public class LoginFragment extends XAppFragment implements View.OnClickListener {

    /**
     * Argument key; when true at creation, onCreate starts the saved-credential prompt before any
     * view exists.
     */
    public static final String ARG_ENABLE_SMART_LOCK = "enable_smart_lock";

    /**
     * Defaults to true; createBackStackAware is the only shown place that turns it off.
     */
    private boolean isMenuEnabled = true;

    @Override
    public boolean isMenuEnabled() {
        return isMenuEnabled;
    }

    /**
     * Set in onViewCreated; onOrientationChange checks it for null because it can run before the
     * view exists.
     */
    private View card;
    private View loginRoot;
    private View xAppHeader;
    private View xAppList;
    private View xAppFooter;

    /**
     * Gates every XApp view access here, since xAppHeader, xAppList and xAppFooter stay null while
     * it is false.
     */
    protected boolean isLoginFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setName(R.string.page_title_login);

        // Missing arguments and an absent key both count as false, so a fragment created without
        // arguments never prompts.
        if (getArguments() != null && getArguments().getBoolean(ARG_ENABLE_SMART_LOCK, false))
            promptCredentials();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set here rather than in onViewCreated, which reads it to decide whether to wire the XApp
        // panel.
        isLoginFragment = true;
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        card = view.findViewById(R.id.card);
        loginRoot = view.findViewById(R.id.login_root);
        // xAppRoot is found for every layout, while the other XApp views are only found when
        // isLoginFragment holds.
        xAppRoot = view.findViewById(R.id.xapp_root);

        initializeInputs(view);

        Button loginButton = (Button) view.findViewById(R.id.login_button);
        Button loginRegisterButton = (Button) view.findViewById(R.id.login_register);
        Button forgotPasswordButton = (Button) view.findViewById(R.id.login_forgot_password);
        Button loginFacebookButton = (Button) view.findViewById(R.id.login_facebook);
        Button loginGoogleButton = (Button) view.findViewById(R.id.login_google);

        loginButton.setOnClickListener(this);
        forgotPasswordButton.setOnClickListener(this);
        // The register button is the only one checked for null, so it is optional in the layout
        // while the others must exist.
        if (loginRegisterButton != null) {
            loginRegisterButton.setOnClickListener(this);
        }
        loginFacebookButton.setOnClickListener(this);
        loginGoogleButton.setOnClickListener(this);
        // Focusing the background container closes the soft keyboard, so moving off the fields
        // hides it.
        view.findViewById(R.id.login_layout).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    getApp().hideSoftKeyboard();
            }
        });

        if (isLoginFragment) {
            xAppHeader = view.findViewById(R.id.xapp_header);
            xAppList = view.findViewById(R.id.xapp_list);
            xAppFooter = view.findViewById(R.id.xapp_footer);

            View skipCourseButton = view.findViewById(R.id.xapp_skip_button);
            skipCourseButton.setOnClickListener(this);

            // The panel replaces the login card only on an initial navigation with an XApp
            // available; otherwise the panel is hidden and the login card keeps its layout
            // visibility.
            if (isInitialNavigation() && getApp().getUserManager().isXAppAvailable()) {
                loginRoot.setVisibility(View.GONE);
                xAppRoot.setVisibility(View.VISIBLE);
                queryXApp();
            } else {
                xAppRoot.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public float getHeaderElevation() {
        return 0;
    }

    @Override
    public void onClick(View view) {
        // Every wired view shares this fragment as listener and is told apart by id; ids not
        // listed do nothing.
        switch (view.getId()) {
            case R.id.xapp_skip_button:
                hideXApp();
                break;
            case R.id.login_layout:
                getApp().hideSoftKeyboard();
                break;
            case R.id.login_button:
                login();
                break;
            case R.id.login_register:
                navigate(new RegisterFragment());
                break;
            case R.id.login_forgot_password:
                new ResetPasswordDialog().show(getChildFragmentManager());
                break;
            case R.id.login_facebook:
                connectFacebook();
                break;
            case R.id.login_google:
                connectGoogle();
                break;
        }
    }

    protected void login() {
        // Stops before any request or dialog if the inputs fail validation.
        if (!validateAll())
            return;
        login(emailInput.getText().toString().trim(), passwordInput.getText().toString().trim(), null);
    }

    /**
     * credential is non-null only when the values came from a saved credential, so that a rejected
     * one can be removed.
     */
    protected void login(String email, String password, final Credential credential) {
        final LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getChildFragmentManager());
        getApp().getUserManager().login(email, password, new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult result) {
                // Dismissed before any branch, so the loading dialog never stays over a result
                // dialog.
                loadingDialog.dismiss();
                if (result.isSuccessful()) {
                    returnFromLogin();
                } else {
                    ServiceError e = result.getError();
                    // Operation faults are tried in order: wrong credentials, then not activated,
                    // then handleFault; one that none of them claims falls through to the generic
                    // dialogs below.
                    if (e.isOperationFault()) {
                        // fault 1: wrong credentials
                        if (e.hasFault(1)) {
                            // Drops the saved credential that just failed so it is not offered
                            // again.
                            if (credential != null)
                                removeCredentials(credential);
                            MessageDialog.create(getContext(), R.string.login_error_popup_title,
                                    R.string.error_wrong_credentials, R.string.action_ok)
                                    .show(getChildFragmentManager());
                            return;
                        } else if (handleActivationError(e, email, password)) {
                            return;
                        } else if (handleFault(e)) {
                            return;
                        }
                    }

                    // Compared by identity, so only the NO_CONNECTION constant gets the connection
                    // dialog; every other error shows the unknown-error dialog.
                    if (e == ServiceError.NO_CONNECTION) {
                        MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                    } else {
                        MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
                    }
                }
            }
        });
    }

    /**
     * Returns true when it took fault 2 and showed the activation dialog, telling the caller to
     * stop; false leaves the error to the next handler.
     */
    private boolean handleActivationError(ServiceError e, String email, String password) {
        // fault 2: account not activated
        if (e.hasFault(2)) {
            ActivateAccountDialog dialog = new ActivateAccountDialog();
            dialog.setCredentials(email, password);
            dialog.setListener(new AuthenticationResolver.Listener() {
                @Override
                public void onResult(int result) {
                    // Result 1 treats the account as signed in and leaves; result 2 retries the
                    // same email and password without a credential; other results do nothing.
                    switch (result) {
                        case 1:
                            returnFromLogin();
                            break;
                        case 2:
                            login(email, password, null);
                            break;
                    }
                }
            });
            dialog.show(getChildFragmentManager());
            return true;
        }

        return false;
    }

    private View xAppRoot;

    @Override
    protected void onXAppCompleted() {
        super.onXAppCompleted();
        returnFromLogin();
    }

    @Override
    protected void onXAppCancelled() {
        super.onXAppCancelled();
        // Only the login variant found the XApp views, so only it animates back to the login card.
        if (isLoginFragment) {
            hideXApp();
        }
    }

    private void hideXApp() {
        // A tenth of the panel height: a 600 px panel moves up 60 px while fading out, and the
        // login card starts 60 px lower and rises to 0, both over the same 300 ms.
        final int shift = xAppRoot.getHeight() / 10;

        ViewCompat.animate(xAppRoot)
            .setDuration(300)
            .setInterpolator(new DecelerateInterpolator())
            .alpha(0)
            .translationY(-shift)
            .withEndAction(new Runnable() {
                @Override
                public void run() {
                    // Set to GONE only after the fade, so the panel stays laid out while it
                    // animates.
                    xAppRoot.setVisibility(View.GONE);
                }
            })
            .start();

        // Made transparent and shifted before it becomes visible, so it does not flash at its
        // final place first.
        loginRoot.setAlpha(0);
        loginRoot.setTranslationY(shift);
        loginRoot.setVisibility(View.VISIBLE);
        ViewCompat.animate(loginRoot)
            .setDuration(300)
            .setInterpolator(new DecelerateInterpolator())
            .alpha(1)
            .translationY(0)
            .start();
    }

    @Override
    protected void onSocialConnectionSuccess(String network, String accessToken, String accessTokenExtra) {
        final LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getChildFragmentManager());
        // Same flow as the password login, but every failure goes to the shared social-error
        // handler.
        getApp().getUserManager().loginWithAccessToken(network, accessToken, accessTokenExtra, new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult result) {
                loadingDialog.dismiss();
                if (result.isSuccessful()) {
                    returnFromLogin();
                } else {
                    handleSocialAuthenticationError(result);
                }
            }
        });
    }

    @Override
    protected void onSocialConnectionFailure(String network, String fault) {
        handleSocialAuthenticationFailure(fault);
    }

    protected void returnFromLogin() {
        navigateBack();
    }


    /**
     * Returns a login fragment whose isMenuEnabled reports false; everything else matches the
     * plain constructor.
     */
    public static LoginFragment createBackStackAware() {
        LoginFragment fragment = new LoginFragment();
        fragment.isMenuEnabled = false;
        return fragment;
    }

    @Override
    public void onOrientationChange(int newOrientation) {
        super.onOrientationChange(newOrientation);
        // Re-reads the margin on each orientation change so a dimension defined per configuration
        // applies to the card.
        if (card != null) {
            ViewGroup.MarginLayoutParams cardParams = ((ViewGroup.MarginLayoutParams) card.getLayoutParams());
            cardParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.login_vertical_margin);
        }
    }

    @Override
    public void onAccountFound(XAppManager.User user) {
        super.onAccountFound(user);
        // Without this check the alignment update would reach XApp fields that stay null outside
        // the login variant.
        if (isLoginFragment) {
            updateXAppAlignment();
        }
    }

    /**
     * With more than three items the list gets weight 1 and fills the space between wrapped header
     * and footer; with three or fewer, header and footer share the spare space equally and the
     * list sits centred at its natural height. So 4 items take the first branch and 3 the second.
     */
    private void updateXAppAlignment() {
        LinearLayout.LayoutParams headerLp = (LinearLayout.LayoutParams) xAppHeader.getLayoutParams();
        LinearLayout.LayoutParams listLp = (LinearLayout.LayoutParams) xAppList.getLayoutParams();
        LinearLayout.LayoutParams footerLp = (LinearLayout.LayoutParams) xAppFooter.getLayoutParams();
        if (getXAppAdapter().getItemCount() > 3) {
            headerLp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            headerLp.weight = 0f;
            listLp.height = 0;
            listLp.weight = 1f;
            footerLp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            footerLp.weight = 0f;
        } else {
            headerLp.height = 0;
            headerLp.weight = 1f;
            listLp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            listLp.weight = 0f;
            footerLp.height = 0;
            footerLp.weight = 1f;
        }
    }

    @Override
    protected void onCredentialHintReceived(String username, String password) {
        // Only the username fills the email field; the hinted password is not used.
        emailInput.setText(username);
    }

    @Override
    protected void onLoginWithCredentials(Credential credential, String username, String password) {
        // Passes the credential on so a wrong-credentials fault removes it from the saved store.
        login(username, password, credential);
    }
}
