package com.zenradex.app.views;

import android.content.Context;

/**
 * The support library's list divider, under the name the app's screens use.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    /**
     * Adds nothing to the support class; it takes that class's orientation constants.
     */
    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
