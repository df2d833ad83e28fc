/*
 * Base list adapter that also reports which position is selected.
 */
package com.zenradex.app.adapters;

import android.widget.BaseAdapter;

public abstract class HeaderAdapter extends BaseAdapter {

    public abstract int getSelectedPosition();
}
