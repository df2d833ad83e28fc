// Stand-in for Google Play services' PendingResult (not served here): the stand-ins' results are known at once and handed straight to the callback.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Calls back at once, inside this call.
     */
    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
