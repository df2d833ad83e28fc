/*
 * Checks sign-up and profile form fields against length and format rules, returning localized
 * error text from string resources. The hide-errors flag turns every message into a single space,
 * so callers still see a non-null failure without showing words.
 */
package com.zenradex.core.util;

import android.content.Context;
import android.util.Patterns;

import com.zenradex.app.R;

// Each validate method returns the error to show, or null when the input is valid.
// With required set an empty input is an error; otherwise it passes (checked again on submit).
public class InputValidator {
    private static final int NAME_MIN_LENGTH = 2;
    private static final int NAME_MAX_LENGTH = 30;
    private static final int PASSWORD_MIN_LENGTH = 6;

    private final Context context;
    private boolean hideErrorMessages;

    public InputValidator(Context context) {
        this.context = context;
    }

    public void setHideErrorMessages(boolean hideErrorMessages) {
        this.hideErrorMessages = hideErrorMessages;
    }

    public String validateEmail(String email, boolean required) {
        // Whitespace-only counts as empty; the trimmed text is then matched against Android's
        // email pattern.
        if (email == null || email.trim().isEmpty())
            return required ? error(R.string.error_field_required) : null;
        if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches())
            return error(R.string.error_email_invalid);
        return null;
    }

    public String validateName(String name, boolean required) {
        if (name == null || name.trim().isEmpty())
            return required ? error(R.string.error_field_required) : null;
        // Length is measured after trimming: ' a ' counts as 1 and fails the 2 to 30 range.
        int length = name.trim().length();
        if (length < NAME_MIN_LENGTH || length > NAME_MAX_LENGTH)
            return error(R.string.error_name_invalid);
        return null;
    }

    public String validatePassword(String password, boolean required) {
        // Unlike the name and email checks, the password is not trimmed first, so '   ' counts as
        // entered and then fails the next check.
        if (password == null || password.isEmpty())
            return required ? error(R.string.error_field_required) : null;
        // Rejects fewer than six characters or any leading or trailing whitespace; ' secret1'
        // fails because trimming changes it.
        if (password.length() < PASSWORD_MIN_LENGTH || !password.trim().equals(password))
            return error(R.string.error_password_invalid);
        return null;
    }

    public String validatePasswordCopy(String password, String copy, boolean required) {
        // Only the copy's emptiness is checked here; a mismatch is reported even when the first
        // password is itself invalid.
        if (copy == null || copy.isEmpty())
            return required ? error(R.string.error_field_required) : null;
        if (!copy.equals(password))
            return error(R.string.error_password_mismatch);
        return null;
    }

    private String error(int messageRes) {
        // The single space keeps the result non-null, so it still counts as an error.
        return hideErrorMessages ? " " : context.getString(messageRes);
    }
}
