// Stand-in for Google Play services' HintRequest (not served here): the options are not kept, no hint picker is ever shown.
package com.google.android.gms.auth.api.credentials;

public class HintRequest {

    private HintRequest() {
    }

    public static class Builder {

        public Builder setHintPickerConfig(CredentialPickerConfig config) {
            return this;
        }

        public Builder setEmailAddressIdentifierSupported(boolean supported) {
            return this;
        }

        public Builder setAccountTypes(String... accountTypes) {
            return this;
        }

        public HintRequest build() {
            return new HintRequest();
        }
    }
}
