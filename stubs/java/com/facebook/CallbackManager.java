// Stand-in for the Facebook SDK's CallbackManager (not served here): hands a login screen's result to its callback, which only ever hears onCancel.
package com.facebook;

import android.content.Intent;
import android.util.SparseArray;

public class CallbackManager {

    private final SparseArray<FacebookCallback<?>> callbacks = new SparseArray<>();

    private CallbackManager() {
    }

    public void registerCallback(int requestCode, FacebookCallback<?> callback) {
        callbacks.put(requestCode, callback);
    }

    /**
     * Ignores resultCode and data, unlike the SDK, which reads the login result from them.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookCallback<?> callback = callbacks.get(requestCode);
        if (callback == null)
            return false;

        // the stand-in login screen never returns an access token
        callback.onCancel();
        return true;
    }

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
