/*
 * Lists the user's Facebook friends who use the app and lets the user connect Facebook when the
 * friends request fails with fault 256. That failure is turned into an empty successful result and
 * reveals the login button. Tapping the button starts a Facebook login, whose result comes back
 * through onActivityResult and the callback manager. The outcome is stored in three queued fields
 * and handled in onResume: a token is exchanged for an app login and the list is reloaded, or an
 * error dialog is shown.
 */
package com.zenradex.app.fragments.profile.follow;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import com.android.volley.Response;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.LoadingDialog;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.core.web.AuthenticationResult;
import com.zenradex.core.web.GetUsersProfileResult;

import java.util.ArrayList;
import java.util.Arrays;

public class FacebookFollowFragment extends FollowFragmentBase implements FacebookCallback<LoginResult> {

    protected static final String SERVICE_FACEBOOK = "Facebook";

    private CallbackManager facebookCallbackManager;
    private Button loginWithFacebookButton;

    /**
     * Pending login outcome: a non-null service means something is queued, and a null token with
     * it marks a failure.
     */
    private String queuedService;
    private String queuedAccessToken;
    private String queuedAccessTokenExtra;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialized and this fragment registered as the login callback before any
        // login can start, so results forwarded from onActivityResult reach onSuccess or onError.
        FacebookSdk.sdkInitialize(getApp().getApplicationContext());
        facebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(facebookCallbackManager, this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        loginWithFacebookButton = (Button) view.findViewById(R.id.login_facebook);
        loginWithFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectFacebook();
            }
        });

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected boolean isSingleLoad() {
        return true;
    }

    public void loadMore(boolean isRefresh) {
        // Hides the connect button before every load; request shows it again only if the reply
        // carries fault 256.
        loginWithFacebookButton.setVisibility(View.GONE);
        super.loadMore(isRefresh);
    }

    protected void connectFacebook() {
        final String[] permissions = {"public_profile", "email", "user_friends"};
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(permissions));
    }

    @Override
    protected void request(final Response.Listener<GetUsersProfileResult> listener) {
        getApp().getWebService().request(GetUsersProfileResult.class, "Profile/GetFacebookFriends", null, new Response.Listener<GetUsersProfileResult>() {
            @Override
            public void onResponse(GetUsersProfileResult result) {
                // On fault 256 the error is cleared and the user list emptied, so the base class
                // takes its success path. It then marks the single load finished and shows the
                // empty view instead of the retry error.
                if (!result.isSuccessful() && result.getError().hasFault(256)) {
                    loginWithFacebookButton.setVisibility(View.VISIBLE);
                    result.setError(null);
                    result.setUsers(new ArrayList<>());
                }
                listener.onResponse(result);
            }
        });
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        AccessToken token = loginResult.getAccessToken();
        // The expiry is sent as epoch milliseconds in text form; an expiry whose getTime() is 1000
        // becomes "1000".
        queueSocialAuthentication(SERVICE_FACEBOOK, token.getToken(), Long.toString(token.getExpires().getTime()));
    }

    /**
     * A cancelled login queues nothing, so no dialog appears.
     */
    @Override
    public void onCancel() {
    }

    @Override
    public void onError(FacebookException error) {
        // A null token queues a failure, which onResume turns into the error dialog.
        queueSocialAuthentication(SERVICE_FACEBOOK, null, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity result that queued the outcome is delivered before onResume, so the queued
        // login is handled here.
        handleQueuedSocialAuthentication();
    }

    private void queueSocialAuthentication(String service, String token, String extra) {
        queuedService = service;
        queuedAccessToken = token;
        queuedAccessTokenExtra = extra;
    }

    private void handleQueuedSocialAuthentication() {
        // Each queued outcome is handled once: the fields are cleared after dispatch, so later
        // resumes do nothing until another login completes.
        if (queuedService != null) {
            if (queuedAccessToken != null) {
                onSocialConnectionSuccess(queuedService, queuedAccessToken, queuedAccessTokenExtra);
            } else {
                onSocialConnectionFailure(queuedService);
            }
            queuedService = null;
            queuedAccessToken = null;
            queuedAccessTokenExtra = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the SDK never calls onSuccess, onCancel or onError.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Exchanges the Facebook token for an app login behind a loading dialog. On success,
     * invalidate clears the list and resets the end flag so loadMore can fetch friends again;
     * otherwise the error dialog is shown.
     */
    protected void onSocialConnectionSuccess(String service, String token, String extra) {
        final LoadingDialog dialog = new LoadingDialog();
        dialog.show(getChildFragmentManager());
        getApp().getUserManager().loginWithAccessToken(service, token, extra, new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult response) {
                dialog.dismiss();
                if (response.isSuccessful()) {
                    invalidate();
                    loadMore();
                } else {
                    onSocialConnectionFailure(FacebookFollowFragment.SERVICE_FACEBOOK);
                }
            }
        });
    }

    protected void onSocialConnectionFailure(String service) {
        // The service argument is ignored; every failure shows the same unknown-error dialog.
        MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
    }

    protected int getLayoutRes() {
        return R.layout.fragment_follow_facebook;
    }
}
