/*
 * Wraps an AlertDialog in an AppDialog fragment that is configured through a fluent Builder. The
 * Builder collects a title, a message, button labels, an array resource or an adapter for list
 * items, a custom title view and a click listener. create() hands the Builder itself to a new
 * PickerDialog, which reads it in onCreateAppDialog when the dialog is built. Clicks on buttons
 * and list items all pass through this dialog's onClick, which forwards them to the Builder's
 * listener.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.ArrayRes;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;

import com.zenradex.app.R;

public class PickerDialog extends AppDialog implements DialogInterface.OnClickListener {

    /**
     * Set only by Builder.create; it is a plain field, not a fragment argument, so it is null when
     * the fragment comes into being any other way. In that case the AlertDialog has no content and
     * clicks forward nothing.
     */
    private Builder builder;

    @Override
    public Dialog onCreateAppDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppDialogAccentTheme);
        if (this.builder != null) {
            builder.setTitle(this.builder.title);
            builder.setMessage(this.builder.message);
            builder.setPositiveButton(this.builder.positiveButton, this);
            builder.setNegativeButton(this.builder.negativeButton, this);
            // Zero is the int field's default and never a valid resource id, so it means no array
            // was set.
            if (this.builder.listRes != 0)
                builder.setItems(this.builder.listRes, this);
            // The two list sources are checked independently, so both are passed when both are
            // set.
            if (this.builder.adapter != null)
                builder.setAdapter(this.builder.adapter, this);
            if (this.builder.customTitleView != null)
                builder.setCustomTitle(this.builder.customTitleView);
        }
        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        dismiss();
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // The listener call is posted to a Handler on the current thread, so it runs after
        // AlertDialog finishes its own click handling; which is the button constant for a button
        // or the row index for a list item.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (builder != null && builder.listener != null)
                    builder.listener.onClick(dialog, which);
            }
        });
    }

    /**
     * Same as new Builder(context); the context is used only to resolve string resources.
     */
    public static Builder build(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private Context context;

        private String title;
        private String message;
        private String positiveButton;
        private String negativeButton;
        /**
         * Zero means no list, matching the check in onCreateAppDialog.
         */
        private int listRes;
        private View customTitleView;
        private android.content.DialogInterface.OnClickListener listener;
        private ListAdapter adapter;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCustomTitleView(View view) {
            this.customTitleView = view;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String name) {
            this.positiveButton = name;
            return this;
        }

        public Builder setNegativeButton(String name) {
            this.negativeButton = name;
            return this;
        }

        public Builder setList(@ArrayRes int listRes) {
            this.listRes = listRes;
            return this;
        }

        public Builder setTitle(@StringRes int title) {
            this.title = context.getString(title);
            return this;
        }

        public Builder setMessage(@StringRes int message) {
            this.message = context.getString(message);
            return this;
        }

        public Builder setPositiveButton(@StringRes int name) {
            this.positiveButton = context.getString(name);
            return this;
        }

        public Builder setNegativeButton(@StringRes int name) {
            this.negativeButton = context.getString(name);
            return this;
        }

        public Builder setListener(DialogInterface.OnClickListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        /**
         * The Builder is shared, not copied, so later setter calls on it also change what an
         * already created dialog reads when it builds.
         */
        public PickerDialog create() {
            PickerDialog dialog = new PickerDialog();
            dialog.builder = this;
            return dialog;
        }

        /**
         * Each call creates a new PickerDialog from the current Builder values.
         */
        public void show(FragmentManager fm) {
            create().show(fm);
        }
    }
}
