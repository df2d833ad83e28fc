/*
 * Asks for an email address and sends a password-reset request for it. AppInputDialog supplies the
 * title, the buttons and the layout hooks: onCreate sets the labels and the validator,
 * onLayoutCreated finds the views, and onButtonClick routes the positive button to resetPassword.
 * resetPassword validates the input and locks the form with setLoading while the ForgotPassword
 * call runs. The reply either closes the dialog and shows a success message, or reports the error
 * on the field or in a message dialog.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.util.InputValidator;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceError;
import com.zenradex.core.web.ServiceResult;

public class ResetPasswordDialog extends AppInputDialog {

    private EditText emailInput;
    private TextInputLayout emailLayout;
    private LoadingView loadingView;

    private InputValidator validator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.reset_password_title);
        setNegativeButton(R.string.action_cancel);
        setPositiveButton(R.string.reset_password_button);
        validator = new InputValidator(getContext());
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_reset_password;
    }

    @Override
    protected void onLayoutCreated(Dialog dialog) {
        emailInput = (EditText) dialog.findViewById(R.id.input_email);
        emailLayout = (TextInputLayout) dialog.findViewById(R.id.input_layout_email);
        loadingView = (LoadingView) dialog.findViewById(R.id.loading_view);
    }

    @Override
    protected boolean onButtonClick(int which) {
        // Returns true only for the positive button, which this dialog handles itself; every other
        // button returns false and is left to AppInputDialog.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            resetPassword();
            return true;
        }
        return false;
    }

    private boolean validate() {
        final String emailError = validator.validateEmail(emailInput.getText().toString(), true);
        // A null error clears any earlier message on the field, so a valid entry removes a stale
        // error.
        emailLayout.setError(emailError);
        return emailError == null;
    }

    /**
     * Disables the input and both buttons while a request runs, so a second request cannot start
     * and the dialog cannot be cancelled midway; the loading view shows only during that time.
     */
    private void setLoading(boolean loading) {
        emailInput.setEnabled(!loading);
        emailLayout.setAlpha(loading ? 0.5f : 1.0f);
        setPositiveEnabled(!loading);
        setNegativeEnabled(!loading);
        loadingView.setMode(loading ? LoadingView.MODE_LOADING : LoadingView.MODE_HIDDEN);
    }

    private void resetPassword() {
        if (!validate())
            return;

        setLoading(true);
        // Validation above reads the raw text, while the request sends it trimmed of surrounding
        // whitespace.
        final String email = emailInput.getText().toString().trim();
        getApp().getWebService()
                .request(ServiceResult.class, "ForgotPassword", ParamMap.create()
                                .add("email", email),
                        new Response.Listener<ServiceResult>() {
                            @Override
                            public void onResponse(ServiceResult response) {
                                // Loading ends first on every reply, so on the error paths the
                                // form is usable again for a retry.
                                setLoading(false);
                                if (response.isSuccessful()) {
                                    // The success message is a separate MessageDialog, shown on
                                    // the same fragment manager after this dialog is dismissed.
                                    dismiss();
                                    MessageDialog.create(getContext(), R.string.reset_password_success_title,
                                            R.string.reset_password_success_message, R.string.action_ok)
                                            .show(getFragmentManager());
                                } else {
                                    final ServiceError error = response.getError();
                                    // Fault 4 is reported inline on the email field; NO_CONNECTION
                                    // is matched by identity, and any other error gets the generic
                                    // dialog.
                                    if (error.hasFault(4)) {
                                        emailLayout.setError(getString(R.string.error_email_not_found));
                                    } else if (error == ServiceError.NO_CONNECTION) {
                                        MessageDialog.showNoConnectionDialog(getContext(), getFragmentManager());
                                    } else {
                                        MessageDialog.showUnknownErrorDialog(getContext(), getFragmentManager());
                                    }
                                }
                            }
                        });
    }
}
