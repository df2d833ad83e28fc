// Stand-in for Google Play services' Auth entry points (not served here): sign-in answers cancelled, credentials answer none.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;

public final class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>();
    public static final Api<Void> CREDENTIALS_API = new Api<>();

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
    public static final CredentialsApi CredentialsApi = new CredentialsApi();

    private Auth() {
    }
}
