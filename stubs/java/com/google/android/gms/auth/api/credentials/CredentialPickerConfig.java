// Stand-in for Google Play services' CredentialPickerConfig (not served here): the options are not kept, no picker is ever shown.
package com.google.android.gms.auth.api.credentials;

public class CredentialPickerConfig {

    private CredentialPickerConfig() {
    }

    public static class Builder {

        public Builder setShowAddAccountButton(boolean showAddAccountButton) {
            return this;
        }

        public Builder setShowCancelButton(boolean showCancelButton) {
            return this;
        }

        public CredentialPickerConfig build() {
            return new CredentialPickerConfig();
        }
    }
}
