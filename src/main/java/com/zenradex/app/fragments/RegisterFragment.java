/*
 * Registration screen that creates an account from email, name and password, or signs in through a
 * social service or a saved credential, and then leaves the screen. Each path shows a
 * LoadingDialog and calls the user manager with a Volley listener. The callback dismisses the
 * dialog, calls returnFromRegister on success, and otherwise routes the error to fault handlers or
 * message dialogs. Input fields, validation and credential prompts come from SocialInputFragment;
 * this class fills in its hooks. The forSplash factory sets blockMenu so that isMenuBlocked
 * reports true.
 */
package com.zenradex.app.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.volley.Response;
import com.google.android.gms.auth.api.credentials.Credential;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.LoadingDialog;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.core.web.AuthenticationResult;
import com.zenradex.core.web.ServiceError;

public class RegisterFragment extends SocialInputFragment {

    @Override
    public boolean isMenuBlocked() {
        // Only forSplash sets this flag, so a fragment built with the plain constructor reports
        // false.
        return blockMenu;
    }

    /**
     * Argument key read in onCreate; when it is true the credential prompt starts as soon as the
     * fragment is created.
     */
    public static final String ARG_ENABLE_SMART_LOCK = "enable_smart_lock";
    private View card;
    protected boolean blockMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_register);

        // Missing arguments or a missing key both mean no prompt, because getBoolean falls back to
        // false.
        if (getArguments() != null) {
            if (getArguments().getBoolean(ARG_ENABLE_SMART_LOCK, false)) {
                promptCredentials();
            }
        }
    }

    @Override
    protected void onSocialConnectionSuccess(String service, String accessToken, String accessTokenExtra) {
        // The dialog is attached to the child fragment manager and is dismissed first in the
        // callback, whatever the outcome.
        final LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getChildFragmentManager());
        getApp().getUserManager().loginWithAccessToken(service, accessToken, accessTokenExtra, new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult response) {
                loadingDialog.dismiss();
                // A successful social login leaves the screen the same way as a registration;
                // failures go to the base class's social error handler.
                if (response.isSuccessful())
                    returnFromRegister();
                else handleSocialAuthenticationError(response);
            }
        });
    }

    @Override
    protected void onSocialConnectionFailure(String serviceName, String error) {
        // Only the error text is passed on; the service name is not used.
        handleSocialAuthenticationFailure(error);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_register, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The inputs are set up from the inflated view, and the card is kept for
        // onOrientationChange, before super.onViewCreated runs.
        initializeInputs(view);
        card = view.findViewById(R.id.card);

        Button registerButton = (Button) view.findViewById(R.id.register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });

        super.onViewCreated(view, savedInstanceState);
    }

    private void register() {
        // When validation fails, nothing is sent and no dialog is shown.
        if (!validateAll()) return;

        final LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getChildFragmentManager());

        // All three fields are trimmed, so leading or trailing spaces never reach the server, even
        // in the password.
        String password = passwordInput.getText().toString().trim();
        getApp().getUserManager().register(emailInput.getText().toString().trim(), nameInput.getText().toString().trim(), password, new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult response) {
                loadingDialog.dismiss();

                if (response.isSuccessful()) {
                    returnFromRegister();
                } else if (response.getError().isOperationFault()) {
                    ServiceError error = response.getError();
                    if (error.isOperationFault()) {
                        if (handleFault(error))
                            return;
                        MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
                    }
                } else if (response.getError() == ServiceError.NO_CONNECTION) {
                    MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                } else {
                    MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
                }
            }
        });
    }

    /**
     * Leaves by one of three routes, checked in this order. If the home fragment already exists,
     * it navigates back twice. In one-app mode it navigates back once. Otherwise it goes home. The
     * home check wins even in one-app mode.
     */
    protected void returnFromRegister() {
        if (getApp().getActivity().isHomeFragmentCreated()) {
            navigateBack();
            navigateBack();
        } else if (getApp().isOneApp()) {
            // as after a login: the onboarding, signed in now, loads the user's data and opens FollowFragment
            navigateBack();
        } else {
            navigateHome();
        }
    }

    /**
     * Signs in with a saved credential; credential may be null, and then nothing stored is removed
     * on a wrong-password reply.
     */
    protected void login(final String email, final String password, final Credential credential) {
        final LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getChildFragmentManager());

        getApp().getUserManager().login(email, password, new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult response) {
                loadingDialog.dismiss();
                if (response.isSuccessful()) {
                    returnFromRegister();
                } else {
                    ServiceError error = response.getError();
                    if (error.isOperationFault()) {
                        // fault 1: wrong credentials
                        if (error.hasFault(1)) {
                            // The wrong-credentials dialog is shown and the callback ends whether
                            // or not a credential was passed.
                            if (credential != null) removeCredentials(credential);
                            MessageDialog.create(getContext(), R.string.login_error_popup_title, R.string.error_wrong_credentials, R.string.action_ok).show(getChildFragmentManager());
                            return;
                        }
                        // Unhandled faults fall through to the checks below. An operation fault is
                        // not NO_CONNECTION, so it ends in the unknown-error dialog.
                        if (handleFault(error))
                            return;
                    }
                    if (error == ServiceError.NO_CONNECTION) {
                        MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                    } else {
                        MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
                    }
                }
            }
        });
    }

    @Override
    public void onOrientationChange(int orientation) {
        super.onOrientationChange(orientation);
        // Re-reads the top margin from resources, which can hold different values per orientation;
        // card is the view stored in onViewCreated.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) card.getLayoutParams();
        layoutParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.login_vertical_margin);
    }

    /**
     * Used for the splash flow; the menu is blocked through isMenuBlocked.
     */
    public static RegisterFragment forSplash() {
        RegisterFragment fragment = new RegisterFragment();
        fragment.blockMenu = true;
        return fragment;
    }

    @Override
    protected void onCredentialHintReceived(String email, String userName) {
        super.onCredentialHintReceived(email, userName);
        // The hint fills email and name after the base handling; the password field is left as it
        // is.
        emailInput.setText(email);
        nameInput.setText(userName);
    }

    @Override
    protected void onLoginWithCredentials(Credential credential, String email, String password) {
        // A saved credential signs in instead of registering, and carries the credential so that a
        // wrong-password reply can remove it.
        login(email, password, credential);
    }
}
