// Stand-in for Firebase's InstanceIdResult (not served here): only a test's token (FirebaseInstanceId.setTokenForTest) produces one.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
