/*
 * Shows an untitled prompt in the accent theme with a get button and a cancel button. Either
 * choice dismisses the dialog and stores the current time under "LaunchPopupGetOneApp"; only the
 * get path then asks the activity to launch the profile through launchOneAppProfile.
 */
package com.zenradex.app.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenradex.app.R;

public class OneAppDialog extends AppDialog {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppDialogAccentTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_one_app, container, false);

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OneAppDialog.this.dismiss();
                // The value is System.currentTimeMillis, a count of milliseconds since the epoch,
                // and it is written before the launch call.
                getApp().getStorage().setLong("LaunchPopupGetOneApp", System.currentTimeMillis());
                getApp().getActivity().launchOneAppProfile(null, false);
            }
        };
        view.findViewById(R.id.get_one_app_button).setOnClickListener(clickListener);
        // The root view shares the get button's listener, so a tap anywhere outside the cancel
        // button also takes the launch path.
        view.setOnClickListener(clickListener);

        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OneAppDialog.this.dismiss();
                getApp().getStorage().setLong("LaunchPopupGetOneApp", System.currentTimeMillis());
            }
        });

        return view;
    }
}
