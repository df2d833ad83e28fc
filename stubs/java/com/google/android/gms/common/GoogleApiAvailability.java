// Stand-in for Google Play services' availability check (not served here): answers SERVICE_MISSING, which the user cannot resolve.
// Test only: setAvailableForTest(true), called by a test itself, makes it answer SUCCESS until set back to false.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();
    private static boolean availableForTest;

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /** Test only: Play services answer available (true) or missing (false, the default). */
    public static void setAvailableForTest(boolean available) {
        availableForTest = available;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return availableForTest ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    /**
     * Always false here; Play services counts SERVICE_MISSING as resolvable.
     */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
