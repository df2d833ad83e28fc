// Stand-in for Google Play services' Status (not served here): a status code and never a resolution.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;

public class Status implements Result {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode == CommonStatusCodes.SUCCESS;
    }

    public boolean hasResolution() {
        return getResolution() != null;
    }

    /**
     * Null even for RESOLUTION_REQUIRED, which Play services resolves.
     */
    public PendingIntent getResolution() {
        return null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) {
        // nothing to resolve without Play services
    }
}
