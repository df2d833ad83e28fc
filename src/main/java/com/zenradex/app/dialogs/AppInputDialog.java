/*
 * Base for dialogs built on an AlertDialog whose title, button labels, enabled states and custom
 * layout come from subclasses. Each setter stores its value and also pushes it to the live dialog
 * or button once one exists, so it works both before creation, as in onCreate, and afterwards.
 * onCreateAppDialog builds the dialog from the stored values. When the dialog is shown, it grabs
 * the buttons and replaces their click handlers so onButtonClick decides whether the dialog
 * closes. It then calls onLayoutCreated and applies the stored button state.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.zenradex.app.R;

public abstract class AppInputDialog extends AppDialog {

    /**
     * The title and each button are kept as either a resource id or text. Each setter zeroes or
     * nulls the other, so at most one of the pair is set.
     */
    @StringRes
    private int titleResId;
    private CharSequence titleText;

    @StringRes
    private int positiveResId;
    private CharSequence positiveText;

    @StringRes
    private int negativeResId;
    private CharSequence negativeText;

    /**
     * Kept so that disabling a button before it exists still takes effect when the dialog is
     * shown.
     */
    private boolean positiveEnabled = true;
    private boolean negativeEnabled = true;

    /**
     * Null until the dialog is shown. updateButton skips null buttons.
     */
    private Button positiveButton;
    private Button negativeButton;

    @Override
    @NonNull
    public final Dialog onCreateAppDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppDialogTheme);

        if (titleResId != 0)
            builder.setTitle(titleResId);
        else if (titleText != null)
            builder.setTitle(titleText);

        // The buttons get null listeners here because the real handlers are attached in onShow.
        if (positiveResId != 0)
            builder.setPositiveButton(positiveResId, null);
        else if (positiveText != null)
            builder.setPositiveButton(positiveText, null);

        if (negativeResId != 0)
            builder.setNegativeButton(negativeResId, null);
        else if (negativeText != null)
            builder.setNegativeButton(negativeText, null);


        // A layout id of 0 means the dialog has no custom view.
        int layout = getLayout();
        if (layout != 0)
            builder.setView(layout);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
                negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);

                if (positiveButton != null) {
                    // Replacing the button's own listener stops AlertDialog from dismissing on
                    // every click. The dialog closes only when onButtonClick returns false.
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!onButtonClick(DialogInterface.BUTTON_POSITIVE))
                                dialog.dismiss();
                        }
                    });
                }

                if (negativeButton != null) {
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!onButtonClick(DialogInterface.BUTTON_NEGATIVE))
                                dialog.dismiss();
                        }
                    });
                }

                // This runs after the buttons are captured, so setters called from it update them
                // directly. The two updateButton calls then apply any state stored before the
                // dialog was shown.
                onLayoutCreated(dialog);

                updateButton(positiveButton, positiveResId, positiveText, positiveEnabled);
                updateButton(negativeButton, negativeResId, negativeText, negativeEnabled);
            }
        });

        return dialog;
    }

    /**
     * Before the dialog exists, only the stored id is changed, and onCreateAppDialog applies it.
     */
    protected void setTitle(@StringRes int resId) {
        this.titleResId = resId;
        this.titleText = null;
        Dialog dialog = getDialog();
        if (dialog != null)
            dialog.setTitle(titleResId);
    }

    protected void setTitle(CharSequence text) {
        this.titleResId = 0;
        this.titleText = text;
        Dialog dialog = getDialog();
        if (dialog != null)
            dialog.setTitle(text);
    }

    protected void setPositiveButton(@StringRes int resId) {
        this.positiveResId = resId;
        this.positiveText = null;
        updateButton(positiveButton, positiveResId, positiveText, positiveEnabled);
    }

    protected void setPositiveButton(CharSequence text) {
        this.positiveResId = 0;
        this.positiveText = text;
        updateButton(positiveButton, positiveResId, positiveText, positiveEnabled);
    }

    protected void setPositiveEnabled(boolean enabled) {
        this.positiveEnabled = enabled;
        updateButton(positiveButton, positiveResId, positiveText, positiveEnabled);
    }

    protected void setNegativeButton(@StringRes int resId) {
        this.negativeResId = resId;
        this.negativeText = null;
        updateButton(negativeButton, negativeResId, negativeText, negativeEnabled);
    }

    protected void setNegativeButton(CharSequence text) {
        this.negativeResId = 0;
        this.negativeText = text;
        updateButton(negativeButton, negativeResId, negativeText, negativeEnabled);
    }

    protected void setNegativeEnabled(boolean enabled) {
        this.negativeEnabled = enabled;
        updateButton(negativeButton, negativeResId, negativeText, negativeEnabled);
    }

    /**
     * Sets the label and enabled state on a button if it exists. With neither an id nor text, the
     * label is left as it is.
     */
    private void updateButton(Button button, @StringRes int resId, CharSequence text, boolean enabled) {
        if (button != null) {
            if (resId != 0)
                button.setText(resId);

            if (text != null)
                button.setText(text);

            button.setEnabled(enabled);
        }
    }

    @LayoutRes
    protected abstract int getLayout();

    protected abstract void onLayoutCreated(Dialog dialog);

    /**
     * By default every click dismisses. A subclass returns true to keep the dialog open.
     */
    protected boolean onButtonClick(int which) {
        return false;
    }

}
