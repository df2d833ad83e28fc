/*
 * Dialog that offers to retry or to submit a new email address for the account, and logs the user
 * out on cancel if one was logged in. onCreate reads the login state from the UserManager and
 * decides whether an email is mandatory. onLayoutCreated binds the views, and updateView redraws
 * the message, button labels and email field from the flags wasLoggedIn, requireEmail and
 * provideEmail. A positive click either reports a retry to the listener or runs changeEmail, which
 * disables the form, calls UserManager.changeEmail, then shows a confirmation or puts the error on
 * the field. Credentials must be set when nobody is logged in.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.UserManager;
import com.zenradex.core.util.InputValidator;
import com.zenradex.core.web.AuthenticationResolver;
import com.zenradex.core.web.AuthenticationResult;
import com.zenradex.core.web.ServiceError;

public class ActivateAccountDialog extends AppInputDialog {

    /**
     * Receives the outcome: 0 after the negative button, 2 after a positive click without an email
     * change, and 1 once the email-changed confirmation is closed. It may be null.
     */
    private AuthenticationResolver.Listener activationListener;

    private InputValidator validator;
    private EditText emailInput;
    private com.zenradex.app.views.LoadingView loadingView;

    private View contentView;
    private TextInputLayout emailLayout;
    private Button emailToggleButton;
    private TextView messageTextView;

    /**
     * Login state captured once in onCreate. It picks the message, the negative label and which
     * changeEmail overload is used.
     */
    private boolean wasLoggedIn;
    /**
     * Set only for a logged-in account whose email ends in ".temp". It hides the toggle, so the
     * email field cannot be switched off.
     */
    private boolean requireEmail;
    /**
     * Whether the email field is shown and a positive click submits it. The toggle button flips
     * it.
     */
    private boolean provideEmail;
    /**
     * Stored by setCredentials and sent along with the new email only when no user was logged in.
     */
    private String email;
    private String password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.activate_account_title);
        setNegativeButton(R.string.action_cancel);
        // updateView replaces this label once the layout exists, with either the send-email or the
        // retry text.
        setPositiveButton(R.string.reset_password_button);
        setCancelable(false);

        validator = new InputValidator(getContext());

        UserManager userManager = getApp().getUserManager();
        wasLoggedIn = userManager.isAuthenticated();
        // The flags start true together, so the field is visible from the first updateView.
        if (wasLoggedIn && userManager.getEmail().endsWith(".temp")) {
            requireEmail = true;
            provideEmail = true;
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_activate_account;
    }

    @Override
    protected void onLayoutCreated(Dialog dialog) {
        contentView = dialog.findViewById(R.id.activate_account_content);
        messageTextView = (TextView) dialog.findViewById(R.id.activate_account_message);
        emailInput = (EditText) dialog.findViewById(R.id.input_email);
        emailLayout = (TextInputLayout) dialog.findViewById(R.id.input_layout_email);
        emailToggleButton = (Button) dialog.findViewById(R.id.activate_account_email_toggle);
        loadingView = (com.zenradex.app.views.LoadingView) dialog.findViewById(R.id.loading_view);

        emailToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                provideEmail = !provideEmail;
                updateView();
            }
        });
        // With a mandatory email the toggle is gone, and provideEmail can no longer change.
        emailToggleButton.setVisibility(requireEmail ? View.GONE : View.VISIBLE);

        updateView();
    }

    @Override
    protected boolean onButtonClick(int which) {
        int result = 0;

        if (which == DialogInterface.BUTTON_POSITIVE) {
            result = 2;
            if (provideEmail) {
                changeEmail();
                return true;
            }
        } else if (wasLoggedIn) {
            getApp().getUserManager().logout();
        }

        if (activationListener != null)
            activationListener.onResult(result);

        return false;
    }

    /**
     * Shows the validator's message on the field, or clears it when the message is null, and
     * reports whether the input passed.
     */
    private boolean validate() {
        String emailError = validator.validateEmail(emailInput.getText().toString(), true);
        emailLayout.setError(emailError);
        return emailError == null;
    }

    /**
     * Dims the content and disables the input and both buttons while a request runs, so it cannot
     * be resubmitted or cancelled mid-request.
     */
    private void setLoading(boolean loading) {
        emailInput.setEnabled(!loading);
        contentView.setAlpha(loading ? 0.5f : 1f);
        setPositiveEnabled(!loading);
        setNegativeEnabled(!loading);
        loadingView.setMode(loading ? LoadingView.MODE_LOADING : LoadingView.MODE_HIDDEN);
    }

    private void changeEmail() {
        // A failed validation leaves the error visible and sends nothing.
        if (provideEmail && !validate())
            return;

        setLoading(true);
        String email = emailInput.getText().toString().trim();

        Response.Listener<AuthenticationResult> resultListener = new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult result) {
                // The form is re-enabled before branching, so a rejected email can be corrected
                // and sent again.
                setLoading(false);
                if (result.isSuccessful()) {
                    // This dialog closes first. The listener gets 1 only when the confirmation
                    // dialog is closed.
                    dismiss();
                    MessageDialog.build(getContext())
                            .setTitle(R.string.activate_account_title)
                            .setMessage(R.string.activate_account_email_changed)
                            .setPositiveButton(R.string.action_ok)
                            .setListener(new MessageDialog.Listener() {
                                @Override
                                public void onResult(int result) {
                                    if (activationListener != null)
                                        activationListener.onResult(1);
                                }
                            })
                            .show(getFragmentManager());
                } else {
                    ServiceError error = result.getError();
                    // Fault 4 and fault 16 are shown inline on the email field with their own
                    // messages. A missing connection and any other error open a separate message
                    // dialog while this one stays open.
                    if (error.hasFault(4))
                        emailLayout.setError(getString(R.string.error_email_invalid));
                    else if (error.hasFault(16))
                        emailLayout.setError(getString(R.string.error_email_registered));
                    else if (error == ServiceError.NO_CONNECTION)
                        MessageDialog.showNoConnectionDialog(getContext(), getFragmentManager());
                    else
                        MessageDialog.showUnknownErrorDialog(getContext(), getFragmentManager());
                }
            }
        };

        // A logged-in user changes their own email. Otherwise the stored credentials go with the
        // request.
        if (wasLoggedIn)
            getApp().getUserManager().changeEmail(email, resultListener);
        else
            getApp().getUserManager().changeEmail(email, this.email, this.password, resultListener);
    }

    /**
     * The two flags pick one of four messages. For example, logged in and not providing an email
     * gives activate_message_logged_in. This runs at layout creation and on each toggle.
     */
    private void updateView() {
        final int messageId;
        if (wasLoggedIn && provideEmail)
            messageId = R.string.activate_message_logged_in_change_email;
        else if (wasLoggedIn)
            messageId = R.string.activate_message_logged_in;
        else if (provideEmail)
            messageId = R.string.activate_message_change_email;
        else
            messageId = R.string.activate_message;

        messageTextView.setText(messageId);
        setPositiveButton(provideEmail ?
                R.string.activate_account_send_email :
                R.string.action_retry);

        setNegativeButton(wasLoggedIn ? R.string.action_logout : R.string.action_cancel);

        // The toggle is hidden when the email is required, so its label is left untouched.
        if (!requireEmail) {
            emailToggleButton.setText(provideEmail ?
                    R.string.activate_account_keep_email :
                    R.string.activate_account_change_email);
        }
        emailLayout.setVisibility(provideEmail ? View.VISIBLE : View.GONE);
    }

    public void setListener(AuthenticationResolver.Listener listener) {
        this.activationListener = listener;
    }

    public void setCredentials(String email, String password) {
        this.email = email;
        this.password = password;
    }

}
