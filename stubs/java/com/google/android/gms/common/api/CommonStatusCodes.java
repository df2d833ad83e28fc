// Stand-in for Google Play services' status codes (not served here): the codes the app tests plus those the stand-ins answer with.
package com.google.android.gms.common.api;

public class CommonStatusCodes {

    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int CANCELED = 16;
    public static final int API_NOT_CONNECTED = 17;
}
