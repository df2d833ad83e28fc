/*
 * An alert dialog whose title, message and button labels travel as fragment arguments, while the
 * result listener is a plain field kept through setRetainInstance. Builder resolves string
 * resources into text up front, collects it in a Bundle and creates the fragment. The static
 * create overloads and show helpers are shortcuts over Builder. Every outcome reaches the listener
 * as a single int: the clicked button, or BUTTON_NEGATIVE on cancel.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.zenradex.app.App;
import com.zenradex.app.R;

public class MessageDialog extends AppDialog implements DialogInterface.OnClickListener {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";

    /**
     * Not stored in the arguments. A fragment rebuilt from its saved arguments has no listener,
     * and its results reach nobody.
     */
    private Listener listener;

    @Override
    public Dialog onCreateAppDialog(Bundle savedInstanceState) {
        // Missing arguments give an empty bundle, which yields a dialog with no title, message or
        // buttons.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppDialogTheme);
        CharSequence title = args.getCharSequence(ARG_TITLE);
        if (title != null)
            builder.setTitle(title);
        CharSequence message = args.getCharSequence(ARG_MESSAGE);
        if (message != null)
            builder.setMessage(message);
        CharSequence positive = args.getCharSequence(ARG_POSITIVE);
        // Each part is added only when present. Both buttons use this class as click handler,
        // which passes which on unchanged.
        if (positive != null)
            builder.setPositiveButton(positive, this);
        CharSequence negative = args.getCharSequence(ARG_NEGATIVE);
        if (negative != null)
            builder.setNegativeButton(negative, this);
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // kept (with its listener) when the activity is recreated: closing the old window must not remove it
        if (getDialog() != null)
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener != null)
            listener.onResult(which);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling through back or a touch outside, when allowed, is reported the same way as
        // the negative button, so a listener can't tell them apart.
        if (listener != null)
            listener.onResult(Dialog.BUTTON_NEGATIVE);
    }

    public static MessageDialog create(Context context, @StringRes int title, @StringRes int message, @StringRes int positiveButton) {
        return create(context, title, message, positiveButton, -1, null);
    }

    /** negativeButton -1 (or 0) shows no negative button. */
    public static MessageDialog create(Context context, @StringRes int title, @StringRes int message,
                                       @StringRes int positiveButton, @StringRes int negativeButton, Listener listener) {
        Builder builder = build(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButton)
                .setListener(listener);
        // 0 is also treated as absent, since it is never a valid resource id.
        if (negativeButton != -1 && negativeButton != 0)
            builder.setNegativeButton(negativeButton);
        return builder.create();
    }

    public static Builder build(Context context) {
        return new Builder(context);
    }

    public static void showNoConnectionDialog(Context context, FragmentManager fragmentManager) {
        create(context, R.string.no_internet_connection_title, R.string.no_internet_connection_message, R.string.action_ok)
                .show(fragmentManager);
    }

    public static void showUnknownErrorDialog(Context context, FragmentManager fragmentManager) {
        create(context, R.string.unknown_error_title, R.string.unknown_error_message, R.string.action_ok)
                .show(fragmentManager);
    }

    public interface Listener {
        /** which: Dialog.BUTTON_POSITIVE or Dialog.BUTTON_NEGATIVE (also when cancelled). */
        void onResult(int which);
    }

    public static class Builder {
        private final Context context;
        private final Bundle args = new Bundle();
        private Listener listener;
        private boolean cancelable = true;

        public Builder(Context context) {
            // With no context given, the application object is used, so the setters can still
            // resolve strings.
            this.context = context != null ? context : App.getInstance();
        }

        public Builder setTitle(@StringRes int title) {
            // The text is resolved now with getText, which keeps any styling in the resource.
            args.putCharSequence(ARG_TITLE, context.getText(title));
            return this;
        }

        public Builder setMessage(@StringRes int message) {
            args.putCharSequence(ARG_MESSAGE, context.getText(message));
            return this;
        }

        public Builder setMessage(String message) {
            args.putCharSequence(ARG_MESSAGE, message);
            return this;
        }

        public Builder setPositiveButton(@StringRes int name) {
            args.putCharSequence(ARG_POSITIVE, context.getText(name));
            return this;
        }

        /**
         * Private, so a negative button can only be set through the six-argument create.
         */
        private Builder setNegativeButton(@StringRes int name) {
            args.putCharSequence(ARG_NEGATIVE, context.getText(name));
            return this;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public MessageDialog create() {
            MessageDialog dialog = new MessageDialog();
            // The bundle is copied, so later setter calls on this builder don't change a dialog
            // that was already created.
            dialog.setArguments(new Bundle(args));
            dialog.listener = listener;
            dialog.setCancelable(cancelable);
            // Retained across configuration changes, which is what keeps the listener.
            dialog.setRetainInstance(true);
            return dialog;
        }

        public void show(FragmentManager fragmentManager) {
            create().show(fragmentManager);
        }
    }
}
