/*
 * Fluent wrapper that fills one Android Bundle through chained put calls and hands it out with
 * toBundle.
 */
package com.zenradex.core.util;

import android.os.Bundle;

public class BundleBuilder {
    private final Bundle bundle = new Bundle();

    public BundleBuilder putInt(String key, int value) {
        bundle.putInt(key, value);
        return this;
    }

    public BundleBuilder putString(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    public BundleBuilder putBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
        return this;
    }

    /**
     * Returns the same Bundle each time, so later put calls still change a bundle already handed
     * out.
     */
    public Bundle toBundle() {
        return bundle;
    }
}
