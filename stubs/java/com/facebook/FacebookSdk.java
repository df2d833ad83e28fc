// Stand-in for the Facebook SDK (not served here): there is nothing to initialise.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /**
     * Empty here, unlike the SDK, which sets itself up.
     */
    public static void sdkInitialize(Context applicationContext) {
    }
}
