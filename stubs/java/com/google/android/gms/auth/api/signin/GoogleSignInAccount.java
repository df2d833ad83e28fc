// Stand-in for Google Play services' GoogleSignInAccount (not served here): the stand-in sign-in never yields one.
package com.google.android.gms.auth.api.signin;

public interface GoogleSignInAccount {

    String getIdToken();
}
