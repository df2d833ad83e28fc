// Stand-in for the Facebook SDK's LoginManager (not served here): a login closes at once with RESULT_CANCELED, so the callback hears onCancel.
package com.facebook.login;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    private static final int LOGIN_REQUEST_CODE = 64206;
    private static final LoginManager instance = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, callback);
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        // no Facebook app or web login here: the login screen is closed without a result
        fragment.onActivityResult(LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null);
    }
}
