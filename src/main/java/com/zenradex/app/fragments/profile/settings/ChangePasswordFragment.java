/*
 * Shows a password-change form and sends the new password through the user manager's profile
 * update, keeping the stored email and name. The save button first runs local validation on both
 * password inputs. Only when neither reports an error does it show a loading dialog and call
 * updateProfile asynchronously. The response callback closes that dialog, goes back on success,
 * and otherwise chooses an error dialog from the service error.
 */
package com.zenradex.app.fragments.profile.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.LoadingDialog;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.fragments.InputFragment;
import com.zenradex.core.web.ServiceError;
import com.zenradex.core.web.ServiceResult;

public class ChangePasswordFragment extends InputFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the page title in onCreate, before any view exists, using the inherited setName.
        setName(getString(R.string.page_title_settings_password));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_password, container, false);

        // Binds the inherited input fields, including passwordInput and passwordCopyInput, to
        // views in this layout. save() reads those fields, so this must run before the save button
        // can be tapped.
        initializeInputs(rootView);

        rootView.findViewById(R.id.edit_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        return rootView;
    }

    private void save() {

        String error;
        String message = "";
        // Each validate call returns null when its input passes and a message otherwise. Failures
        // are gathered one per line so that both can appear in a single dialog.
        if ((error = validate(passwordInput, true)) != null) message += error + "\n";
        if ((error = validate(passwordCopyInput, true)) != null) message += error + "\n";

        if (message.length() != 0) {
            MessageDialog.build(getContext())
                    .setTitle(R.string.error_input_invalid)
                    .setMessage(message)
                    .setPositiveButton(R.string.action_ok)
                    .create().show(getChildFragmentManager());
            // No request is sent when local validation failed.
            return;
        }

        // The update call takes email, name and password together, so the current email and name
        // are passed back unchanged alongside the trimmed new password.
        String mail = getApp().getUserManager().getEmail();
        String name = getApp().getUserManager().getName();
        String password = passwordInput.getText().toString().trim();

        final LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getChildFragmentManager());

        getApp().getUserManager().updateProfile(mail, name, password, new Response.Listener<ServiceResult>() {
            @Override
            public void onResponse(ServiceResult result) {
                // Dismissed first so the loading dialog closes whatever the outcome.
                loadingDialog.dismiss();
                if (result.isSuccessful()) {
                    navigateBack();
                } else {
                    ServiceError error = result.getError();
                    // Only operation faults are mapped to field messages, and each fault flag that
                    // is set adds its message. If none of the checked flags matched, control falls
                    // through to the generic dialogs below.
                    if (error.isOperationFault()) {
                        String message = "";
                        if (error.hasFault(16))
                            message += getString(R.string.error_email_registered);
                        if (error.hasFault(4))
                            message += getString(R.string.error_email_invalid);
                        if (error.hasFault(8))
                            message += getString(R.string.error_name_invalid);
                        if (error.hasFault(32))
                            message += getString(R.string.error_password_invalid);

                        if (message.length() != 0) {
                            MessageDialog.build(getContext())
                                    .setTitle(R.string.error_input_invalid)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.action_ok)
                                    .create().show(getChildFragmentManager());
                            return;
                        }
                    }
                    // Reached for non-operation errors or unmatched faults. A missing connection
                    // gets its own dialog, and any other error gets the unknown-error dialog.
                    if (error == ServiceError.NO_CONNECTION) {
                        MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                    } else {
                        MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
                    }
                }
            }
        });
    }
}
