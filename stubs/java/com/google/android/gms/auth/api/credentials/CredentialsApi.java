// Stand-in for Google Play services' Smart Lock credentials API (not served here): the client is never connected, so nothing is stored or found.
package com.google.android.gms.auth.api.credentials;

import android.app.PendingIntent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class CredentialsApi {

    private static final Status NOT_CONNECTED = new Status(CommonStatusCodes.API_NOT_CONNECTED);

    /**
     * Play services answers later, through the connected client; this stub answers at once,
     * request with no credential and API_NOT_CONNECTED, save with API_NOT_CONNECTED.
     */
    public PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
        return new PendingResult<CredentialRequestResult>(new CredentialRequestResult() {
            @Override
            public Credential getCredential() {
                return null;
            }

            @Override
            public Status getStatus() {
                return NOT_CONNECTED;
            }
        });
    }

    public PendingResult<Result> save(GoogleApiClient client, Credential credential) {
        return new PendingResult<Result>(NOT_CONNECTED);
    }

    public void delete(GoogleApiClient client, Credential credential) {
        // nothing was ever saved
    }

    public PendingIntent getHintPickerIntent(GoogleApiClient client, HintRequest request) {
        throw new IllegalStateException("GoogleApiClient is not connected: Google Play services are not available");
    }
}
