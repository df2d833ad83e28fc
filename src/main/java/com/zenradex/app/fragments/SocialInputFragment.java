/*
 * Abstract fragment base that adds Google sign-in, Facebook login and Smart Lock credential
 * picking and saving to an input screen. Sign-in results and picked password credentials are
 * stored in the queued fields by activity-result callbacks and only delivered to the subclass
 * hooks from onResume, while hints and directly fetched credentials go to their hooks at once.
 * Saving a credential can hold back onReturn: postponeReturn and shouldReturn are shared by
 * scheduleReturn, the save callback and onActivityResult, so a return requested during a save runs
 * once the save or its resolution dialog finishes. Subclasses must implement the two
 * social-connection hooks and may override the no-op Smart Lock hooks.
 */
package com.zenradex.app.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.credentials.IdentityProviders;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.core.models.User;
import com.zenradex.core.web.AuthenticationResult;
import com.zenradex.core.web.ServiceError;

import java.util.Arrays;

public abstract class SocialInputFragment extends InputFragment implements GoogleApiClient.OnConnectionFailedListener, FacebookCallback<LoginResult> {

    protected static final String SERVICE_GOOGLE = "Google";
    protected static final String SERVICE_FACEBOOK = "Facebook";

    /**
     * Fault codes carried in place of a token for failed attempts and checked by
     * handleSocialAuthenticationFailure.
     */
    protected static final String SOCIAL_FAULT_UNKNOWN = "unknown";
    protected static final String SOCIAL_FAULT_FB_EMAIL_REQUIRED = "fb_email_required";

    /**
     * Incremented in every onCreate so each instance registers with enableAutoManage under a
     * distinct client id on the same activity.
     */
    private static int autoManageId = 0;
    /**
     * Request codes that let onActivityResult tell the four launched flows apart.
     */
    private static final int RC_SIGN_IN = 1411;
    private static final int RC_PROMPT_CREDENTIALS = 1421;
    private static final int RC_HINT_CREDENTIALS = 1422;
    private static final int RC_SAVE_CREDENTIALS = 1423;

    protected GoogleApiClient googleApiClient;
    private CallbackManager facebookCallbackManager;
    /**
     * A non-null queuedService marks a pending social result; the extra holds either the success
     * extra (the ID-token label or Facebook expiry millis) or the fault code.
     */
    private String queuedService;
    private String queuedAccessToken;
    private String queuedAccessTokenExtra;
    private Credential queuedCredential;
    /**
     * Set before Facebook callbacks fire, so onCancel can read the resultCode of the result being
     * dispatched.
     */
    private int lastResultCode;
    private boolean isSmartlockShown;
    /**
     * postponeReturn is true while a credential save or its resolution is pending; shouldReturn
     * records that scheduleReturn was called meanwhile.
     */
    private boolean postponeReturn;
    private boolean shouldReturn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        facebookCallbackManager = CallbackManager.Factory.create();
        // Facebook results reach onSuccess, onCancel and onError only when onActivityResult
        // forwards them to this manager.
        LoginManager.getInstance().registerCallback(facebookCallbackManager, this);

        // The ID token requested for the server client id is what handleSignInResult queues as the
        // Google access token.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestId()
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build();
        // Auto-managed by the host activity, so the client connects and disconnects with its
        // lifecycle; onDestroy releases it.
        googleApiClient = new GoogleApiClient.Builder(getContext())
                .addOnConnectionFailedListener(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, options)
                .addApi(Auth.CREDENTIALS_API)
                .enableAutoManage(getActivity(), ++autoManageId, this)
                .build();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        googleApiClient.stopAutoManage(getActivity());
        googleApiClient.disconnect();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Delivering queued results only after resume lets subclass hooks show dialogs or
        // navigate; the social result is handled before the credential.
        handleQueuedSocialAuthentication();
        handleQueuedCredentials();
    }

    private void handleSignInResult(GoogleSignInResult result) {

        // A failed or cancelled Google sign-in queues nothing, so the subclass gets no failure
        // callback; on success "token_id" becomes the accessTokenExtra.
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            queueSocialAuthentication("google", acct.getIdToken(), "token_id");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        lastResultCode = resultCode;

        // Every result is forwarded to Facebook regardless of request or result code.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RC_SIGN_IN:
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                    handleSignInResult(result);
                    break;
                case RC_PROMPT_CREDENTIALS:
                    Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                    // Only credentials without an account type, that is password credentials, are
                    // queued; provider-backed accounts are ignored.
                    if (credential != null && credential.getAccountType() == null) {
                        this.queuedCredential = credential;
                    }
                    break;
                case RC_HINT_CREDENTIALS:
                    credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                    if (credential != null) {
                        // Hints are passed on immediately rather than waiting for onResume.
                        onCredentialHintReceived(credential.getId(), credential.getName());
                    }
                    break;
            }
        }

        // Either OK or cancel on the save dialog ends the postponement and runs any return that
        // scheduleReturn deferred; other result codes leave postponeReturn set.
        if ((resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED)
                && requestCode == RC_SAVE_CREDENTIALS) {
            postponeReturn = false;
            if (shouldReturn) {
                shouldReturn = false;
                onReturn();
            }
        }
    }

    /**
     * Overwrites any earlier pending result, so only the latest is delivered. A null token with a
     * null fault, as from onError, becomes the unknown fault.
     */
    private void queueSocialAuthentication(String service, String accessToken, String fault) {
        if (accessToken == null && fault == null)
            fault = SOCIAL_FAULT_UNKNOWN;

        this.queuedService = service;
        this.queuedAccessToken = accessToken;
        this.queuedAccessTokenExtra = fault;
    }

    /**
     * A non-null token means success with the extra; otherwise failure with the fault, which
     * queueSocialAuthentication guarantees is non-null. Fields are cleared so each result is
     * delivered once.
     */
    private void handleQueuedSocialAuthentication() {
        if (queuedService != null) {
            if (queuedAccessToken != null) {
                onSocialConnectionSuccess(queuedService, queuedAccessToken, queuedAccessTokenExtra);
            } else {
                onSocialConnectionFailure(queuedService, queuedAccessTokenExtra);
            }
            queuedService = null;
            queuedAccessToken = null;
            queuedAccessTokenExtra = null;
        }
    }

    private void handleQueuedCredentials() {
        if (queuedCredential != null) {
            onLoginWithCredentials(queuedCredential, queuedCredential.getId(), queuedCredential.getPassword());
            queuedCredential = null;
        }
    }

    protected void connectFacebook() {
        // Email is asked for alongside the profile; onSuccess treats a declined email as a
        // failure.
        String[] permissions = new String[] {"public_profile", "email", "user_friends" };
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(permissions));
    }

    protected void resetGoogle() {
        // When not connected nothing happens, so the default account is not cleared.
        if (googleApiClient.isConnected()) {
            googleApiClient.clearDefaultAccountAndReconnect();
        }
    }

    protected void connectGoogle() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Connection failures are ignored; resetGoogle and saveCredentials check isConnected instead.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /*Facebook callback*/

    @Override
    public void onSuccess(LoginResult loginResult) {
        AccessToken token = loginResult.getAccessToken();
        // Declined email queues the fb_email_required failure; otherwise the token is queued with
        // its expiry as epoch milliseconds, e.g. an expiry of 1700000000000 ms becomes the string
        // "1700000000000".
        if (token.getDeclinedPermissions().contains("email")) {
            queueSocialAuthentication(SERVICE_FACEBOOK, null, SOCIAL_FAULT_FB_EMAIL_REQUIRED);
        } else {
            queueSocialAuthentication(SERVICE_FACEBOOK, token.getToken(), Long.toString(token.getExpires().getTime()));
        }
    }

    @Override
    public void onCancel() {
        // A cancel is reported as the email fault only when the activity result was OK; a cancel
        // arriving with RESULT_CANCELED queues nothing.
        if (lastResultCode == Activity.RESULT_OK) {
            queueSocialAuthentication(SERVICE_FACEBOOK, null, SOCIAL_FAULT_FB_EMAIL_REQUIRED);
        }
    }

    @Override
    public void onError(FacebookException error) {
        queueSocialAuthentication(SERVICE_FACEBOOK, null, null);
    }

    protected abstract void onSocialConnectionSuccess(String service, String accessToken, String accessTokenExtra);
    protected abstract void onSocialConnectionFailure(String service, String fault);

    /*errors*/

    protected void handleSocialAuthenticationError(AuthenticationResult result) {
        ServiceError error = result.getError();
        // Fault 128 shows the social-conflict dialog; NO_CONNECTION is matched by identity, and
        // every other error shows the generic dialog.
        if (error.hasFault(128)) {
            MessageDialog.create(getContext(),
                    R.string.login_error_popup_title,
                    R.string.error_social_conflict,
                    R.string.action_ok).show(getChildFragmentManager());
        } else if (error == ServiceError.NO_CONNECTION) {
            MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
        } else {
            MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
        }
    }

    protected void handleSocialAuthenticationFailure(String fault){
        // Failures reaching here from the queue always carry a fault, so equals is not called on
        // null there.
        if (fault.equals(SOCIAL_FAULT_FB_EMAIL_REQUIRED)) {
            MessageDialog messageDialog = MessageDialog.create(getContext(),
                    R.string.fb_email_required_title,
                    R.string.fb_email_required_message,
                    R.string.action_retry, R.string.action_cancel,
                    new MessageDialog.Listener() {
                        @Override
                        public void onResult(int which) {
                            if (which == Dialog.BUTTON_POSITIVE) {
                                // Retry restarts the Facebook login with the same permission list;
                                // cancel just closes the dialog.
                                connectFacebook();
                            }
                        }
                    });

            messageDialog.show(getChildFragmentManager());
        } else {
            MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
        }
    }

    /*smartlock*/

    protected void scheduleReturn() {
        // While a save is pending the return is only recorded and later run by the save callback
        // or by onActivityResult.
        if (postponeReturn) {
            shouldReturn = true;
        } else {
            onReturn();
        }
    }

    protected void onReturn() {}

    protected void saveCredentials(User user, String password) {
        // When disconnected nothing is saved and postponeReturn is untouched, so scheduleReturn
        // returns immediately.
        if (!googleApiClient.isConnected())
            return;

        // Set before the asynchronous save so a scheduleReturn called during it waits.
        postponeReturn = true;
        Credential.Builder credentialsBuilder = new Credential.Builder(user.getEmail());
        credentialsBuilder.setName(user.getName());
        credentialsBuilder.setPassword(password);
        if (user.getAvatarUrl() != null) {
            credentialsBuilder.setProfilePictureUri(Uri.parse(user.getAvatarUrl()));
        }

        Credential credential = credentialsBuilder.build();

        Auth.CredentialsApi.save(googleApiClient, credential).setResultCallback(
                new ResultCallback<Result>() {
                    @Override
                    public void onResult(Result result) {
                        // Cleared, then set again only if a resolution dialog is actually
                        // launched; if launching throws it stays cleared. A deferred return runs
                        // here only when no dialog is pending, otherwise onActivityResult runs it.
                        postponeReturn = false;
                        Status status = result.getStatus();
                        if (!status.isSuccess() && status.hasResolution()) {
                            try {
                                postponeReturn = true;
                                status.startResolutionForResult(getActivity(), RC_SAVE_CREDENTIALS);
                            } catch (Exception e) {
                                postponeReturn = false;
                            }
                        }
                        if (shouldReturn && !postponeReturn) {
                            shouldReturn = false;
                            onReturn();
                        }
                    }
                });
    }

    /**
     * True once the credential picker resolution has been launched; nothing in this class resets
     * it.
     */
    protected boolean isSmartlockShown() {
        return isSmartlockShown;
    }

    protected void onCredentialHintReceived(String username, String name) {

    }

    protected void onLoginWithCredentials(Credential credential, String username, String password) {

    }

    protected void promptCredentials() {
        // The picker hides the add-account button, shows cancel and allows password credentials,
        // which are the only ones passed on below.
        CredentialRequest credentialRequest = new CredentialRequest.Builder().setCredentialPickerConfig(
                new CredentialPickerConfig.Builder().setShowAddAccountButton(false).setShowCancelButton(true).build())
                .setPasswordLoginSupported(true).build();

        Auth.CredentialsApi.request(googleApiClient, credentialRequest).setResultCallback(
                new ResultCallback<CredentialRequestResult>() {
                    @Override
                    public void onResult(CredentialRequestResult credentialRequestResult) {
                        // A direct success calls onLoginWithCredentials at once without queueing;
                        // any failure status goes to resolveCredentialResult.
                        if (credentialRequestResult.getStatus().isSuccess()) {
                            Credential credential = credentialRequestResult.getCredential();
                            if (credential != null && credential.getAccountType() == null) {
                                onLoginWithCredentials(credential, credential.getId(), credential.getPassword());
                            }
                        } else {
                            resolveCredentialResult(credentialRequestResult.getStatus());
                        }
                    }
                });
    }

    protected void removeCredentials(Credential credential) {
        // The delete result is not observed.
        Auth.CredentialsApi.delete(googleApiClient, credential);
    }

    private void resolveCredentialResult(Status status) {
        // SIGN_IN_REQUIRED opens a hint picker for Google account emails when acceptSmartLockHint
        // allows it, answered under RC_HINT_CREDENTIALS; RESOLUTION_REQUIRED opens the credential
        // picker, answered under RC_PROMPT_CREDENTIALS. Other codes and launch exceptions are
        // ignored.
        switch (status.getStatusCode()) {
            case CommonStatusCodes.SIGN_IN_REQUIRED: {
                if (acceptSmartLockHint()) {
                    CredentialPickerConfig pickerConfig = new CredentialPickerConfig.Builder()
                            .setShowCancelButton(true).build();
                    HintRequest hintRequest = new HintRequest.Builder().setHintPickerConfig(pickerConfig)
                            .setEmailAddressIdentifierSupported(true)
                            .setAccountTypes(IdentityProviders.GOOGLE).build();
                    PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(googleApiClient,
                            hintRequest);
                    try {
                        startIntentSenderForResult(intent.getIntentSender(), RC_HINT_CREDENTIALS, null, 0, 0, 0, null);
                    } catch (Exception e) {
                    }
                }
                break;
            }
            case CommonStatusCodes.RESOLUTION_REQUIRED: {
                try {
                    startIntentSenderForResult(status.getResolution().getIntentSender(),
                            RC_PROMPT_CREDENTIALS, null, 0, 0, 0, null);
                    // Set only if launching did not throw.
                    isSmartlockShown = true;
                } catch (Exception e) {
                }
                break;
            }
        }
    }

    /**
     * Subclasses return false to skip the hint picker when no credential is stored.
     */
    protected boolean acceptSmartLockHint() {
        return true;
    }

}
