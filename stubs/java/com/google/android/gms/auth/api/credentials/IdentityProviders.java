// Stand-in for Google Play services' IdentityProviders (not served here): the provider name the app asks hints for.
package com.google.android.gms.auth.api.credentials;

public final class IdentityProviders {

    public static final String GOOGLE = "https://accounts.google.com";

    private IdentityProviders() {
    }
}
