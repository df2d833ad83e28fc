/*
 * Shared input handling for screens with name, email and password fields. initializeInputs binds
 * whichever of the four fields the layout contains, and each bound field is validated against its
 * wrapping layout when it loses focus. validate shows the message on that layout and also returns
 * it, so callers can both mark fields and build dialogs. validateAll and handleFault apply local
 * and server checks across all present fields. Subclasses must call initializeInputs before
 * validate or setHideErrorMessages, because both use the validator it creates.
 */
package com.zenradex.app.fragments;

import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.zenradex.app.R;
import com.zenradex.core.util.InputValidator;
import com.zenradex.core.web.ServiceError;

public abstract class InputFragment extends AppFragment implements View.OnKeyListener, View.OnFocusChangeListener {

    protected EditText nameInput;
    protected EditText emailInput;
    protected EditText passwordInput;
    protected EditText passwordCopyInput;

    protected InputValidator validator;
    protected TextInputLayout nameLayout;
    protected TextInputLayout emailLayout;
    protected TextInputLayout passwordLayout;
    protected TextInputLayout passwordCopyLayout;

    /**
     * When set, server faults mark a layout with a single space instead of message text.
     */
    private boolean hideErrorMessages;


    /**
     * Any of the four inputs may be missing from a layout. A missing one stays null and is skipped
     * everywhere, and its layout is looked up only when the field exists.
     */
    protected void initializeInputs(View view) {
        validator = new InputValidator(getContext());
        nameInput = (EditText) view.findViewById(R.id.input_name);
        emailInput = (EditText) view.findViewById(R.id.input_email);
        passwordInput = (EditText) view.findViewById(R.id.input_password);
        passwordCopyInput = (EditText) view.findViewById(R.id.input_password_copy);

        if (nameInput != null) {
            nameLayout = (TextInputLayout) view.findViewById(R.id.input_layout_name);
            nameInput.setOnFocusChangeListener(this);
            nameInput.setOnKeyListener(this);
        }

        if (emailInput != null) {
            emailLayout = (TextInputLayout) view.findViewById(R.id.input_layout_email);
            emailInput.setOnFocusChangeListener(this);
            emailInput.setOnKeyListener(this);
        }

        if (passwordInput != null) {
            passwordLayout = (TextInputLayout) view.findViewById(R.id.input_layout_password);
            passwordInput.setOnFocusChangeListener(this);
            passwordInput.setOnKeyListener(this);
        }

        if (passwordCopyInput != null) {
            passwordCopyLayout = (TextInputLayout) view.findViewById(R.id.input_layout_password_copy);
            passwordCopyInput.setOnFocusChangeListener(this);
            passwordCopyInput.setOnKeyListener(this);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus loss validates with skipEmpty false, unlike save and validateAll, which pass true.
        if (!hasFocus && v instanceof EditText)
            validate((EditText) v, false);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning false leaves every key event to default handling.
        return false;
    }

    /**
     * The field is matched by identity to choose its validator and layout; an EditText that is
     * none of the four returns null and marks nothing.
     */
    protected String validate(EditText editText, boolean skipEmpty) {
        String message = null;
        TextInputLayout layout = null;
        String input = editText.getText().toString();
        if (editText == nameInput) {
            layout = nameLayout;
            message = validator.validateName(input, skipEmpty);
        } else if (editText == emailInput) {
            layout = emailLayout;
            message = validator.validateEmail(input, skipEmpty);
        } else if (editText == passwordInput) {
            layout = passwordLayout;
            message = validator.validatePassword(input, skipEmpty);
        } else if (editText == passwordCopyInput) {
            layout = passwordCopyLayout;
            // The copy is checked against the current text of the password field.
            message = validator.validatePasswordCopy(
                    passwordInput.getText().toString(),
                    input,
                    skipEmpty);
        }
        if (layout != null)
            layout.setError(message);
        return message;
    }

    protected boolean validateAll() {
        boolean result = true;
        // Because validate runs on each line regardless of the result so far, every present field
        // is checked and marked, not just those up to the first failure.
        if (emailInput != null)
            result &= validate(emailInput, true) == null;
        if (nameInput != null)
            result &= validate(nameInput, true) == null;
        if (passwordInput != null)
            result &= validate(passwordInput, true) == null;
        if (passwordCopyInput != null)
            result &= validate(passwordCopyInput, true) == null;
        return result;
    }

    protected boolean handleFault(ServiceError error) {
        boolean modelStateException = false;
        // Email shows at most one fault, with registered (16) taking precedence over invalid (4).
        // Password (32) and name (8) are checked independently, and the method returns true if any
        // layout was marked.
        if (emailLayout != null && error.hasFault(16)) {
            modelStateException = true;
            emailLayout.setError(hideErrorMessages ? " " : getString(R.string.error_email_registered));
        } else if (emailLayout != null && error.hasFault(4)) {
            modelStateException = true;
            emailLayout.setError(hideErrorMessages ? " " : getString(R.string.error_email_invalid));
        }
        if (passwordLayout != null && error.hasFault(32)) {
            modelStateException = true;
            passwordLayout.setError(hideErrorMessages ? " " : getString(R.string.error_password_invalid));
        }
        if (nameLayout != null && error.hasFault(8)) {
            modelStateException = true;
            nameLayout.setError(hideErrorMessages ? " " : getString(R.string.error_name_invalid));
        }
        return modelStateException;
    }

    public void setHideErrorMessages(boolean hideErrorMessages) {
        this.hideErrorMessages = hideErrorMessages;
        // Forwarded so local validator messages follow the same setting; this requires
        // initializeInputs to have run first.
        validator.setHideErrorMessages(hideErrorMessages);
    }

}
