// Stand-in for Firebase's instance id (not served here): yields no token, its task never completes.
// Test only: setTokenForTest(token), called by a test itself, makes the task complete with that token.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private static String tokenForTest;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** Test only: the token the instance id task yields (null, the default: it never completes). */
    public static void setTokenForTest(String token) {
        tokenForTest = token;
    }

    public Task<InstanceIdResult> getInstanceId() {
        if (tokenForTest == null)
            return new Task<>();
        final String token = tokenForTest;
        return Task.<InstanceIdResult>forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
