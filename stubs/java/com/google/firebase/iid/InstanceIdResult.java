// Stand-in for Firebase's InstanceIdResult (not served here): the stand-in never produces one.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
