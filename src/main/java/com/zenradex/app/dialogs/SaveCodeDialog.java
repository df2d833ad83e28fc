/*
 * Extends the text input dialog with its own layout that adds a switch, which callers read through
 * isPublicChecked. build returns the generic Builder typed to this class, so the Builder produces
 * a SaveCodeDialog.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.SwitchCompat;

import com.zenradex.app.R;

public class SaveCodeDialog extends TextInputDialog {

    private SwitchCompat publicSwitch;

    @Override
    protected int getLayout() {
        return R.layout.dialog_save_code;
    }

    @Override
    protected void onLayoutCreated(Dialog dialog) {
        // Runs the parent's setup before looking up the switch in the same dialog.
        super.onLayoutCreated(dialog);
        publicSwitch = (SwitchCompat) dialog.findViewById(R.id.public_switch);
    }

    /**
     * publicSwitch is null until onLayoutCreated runs, so calling this earlier throws
     * NullPointerException.
     */
    public boolean isPublicChecked() {
        return publicSwitch.isChecked();
    }

    public static Builder<SaveCodeDialog> build(Context context) {
        return new Builder<>(SaveCodeDialog.class, context);
    }
}
