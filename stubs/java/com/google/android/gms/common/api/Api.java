// Stand-in for Google Play services' Api key (not served here): only names an API handed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api<O> {
}
