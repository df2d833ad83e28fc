// Stand-in for Google Play services' CredentialRequest (not served here): the options are not kept, requests always find no credential.
package com.google.android.gms.auth.api.credentials;

public class CredentialRequest {

    private CredentialRequest() {
    }

    public static class Builder {

        public Builder setCredentialPickerConfig(CredentialPickerConfig config) {
            return this;
        }

        public Builder setPasswordLoginSupported(boolean supported) {
            return this;
        }

        public CredentialRequest build() {
            return new CredentialRequest();
        }
    }
}
