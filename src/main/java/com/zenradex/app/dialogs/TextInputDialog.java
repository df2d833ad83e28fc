/*
 * Shows a dialog with one text field and hands the typed text to a Listener. Builder collects the
 * title, hint, initial value and button labels into the fragment's arguments. onCreate applies the
 * title and buttons, and onLayoutCreated finds the field, sets the hint, fills in the initial
 * value (first creation only) and raises the keyboard. On the positive button the validators run
 * in the order they were added, and only text that passes all of them reaches onSubmit. The
 * negative button and a cancel both call onCancel.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.EditText;

import com.zenradex.app.App;
import com.zenradex.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TextInputDialog extends AppInputDialog {

    private static final String ARG_TITLE = "title";
    private static final String ARG_HINT = "hint";
    private static final String ARG_VALUE = "value";
    private static final String ARG_SELECT_VALUE = "select_value";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";

    /**
     * Kept parallel with validatorErrors: addValidator appends to both, so index i pairs a pattern
     * with its error message.
     */
    private final List<Pattern> validatorPatterns = new ArrayList<>();
    private final List<String> validatorErrors = new ArrayList<>();
    /**
     * Held only in this instance, not in the arguments, so a dialog re-created from saved state
     * has no listener until setListener is called again.
     */
    private Listener listener;
    /**
     * True when created from saved state, so onLayoutCreated leaves the restored text and
     * selection in place.
     */
    private boolean isRestored;

    private EditText input;
    private TextInputLayout inputLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRestored = savedInstanceState != null;
        Bundle args = getArguments();
        if (args == null)
            return;
        // Each label is applied only when the Builder set it; otherwise the base dialog's setting
        // is left unchanged.
        if (args.getCharSequence(ARG_TITLE) != null)
            setTitle(args.getCharSequence(ARG_TITLE));
        if (args.getCharSequence(ARG_POSITIVE) != null)
            setPositiveButton(args.getCharSequence(ARG_POSITIVE));
        if (args.getCharSequence(ARG_NEGATIVE) != null)
            setNegativeButton(args.getCharSequence(ARG_NEGATIVE));
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_text_input;
    }

    @Override
    protected void onLayoutCreated(Dialog dialog) {
        View inputView = dialog.findViewById(R.id.input_text);
        // Prefers the view with id input_text. Failing that, it takes the first EditText found
        // depth-first in the window's views; if none exists, setup stops and a positive click
        // submits "".
        input = inputView instanceof EditText ? (EditText) inputView : findEditText(dialog.getWindow().getDecorView());
        if (input == null)
            return;
        // When the field sits inside a TextInputLayout, hint and error go to that layout instead
        // of the EditText itself.
        inputLayout = findInputLayout(input);

        // An empty Bundle makes the lookups below return null or false, so missing arguments mean
        // no hint, no value and the cursor at the end.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        CharSequence hint = args.getCharSequence(ARG_HINT);
        if (hint != null) {
            if (inputLayout != null)
                inputLayout.setHint(hint);
            else
                input.setHint(hint);
        }
        // Skipped on restore so that text the user already typed, saved by the EditText, is not
        // overwritten by the original value.
        if (!isRestored) {
            String value = args.getString(ARG_VALUE);
            if (value != null)
                input.setText(value);
            // Without selection the cursor goes after the last character; for "abc" that is
            // selection 3.
            if (args.getBoolean(ARG_SELECT_VALUE))
                input.selectAll();
            else
                input.setSelection(input.getText().length());
        }
        input.requestFocus();
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    protected boolean onButtonClick(int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            String value = input != null ? input.getText().toString() : "";
            // A failed check returns true without calling super.onButtonClick, so the base class's
            // handling of the click does not run and onSubmit is not called.
            if (!validate(value))
                return true;
            if (listener != null)
                listener.onSubmit(value);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            if (listener != null)
                listener.onCancel();
        }
        return super.onButtonClick(which);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null)
            listener.onCancel();
    }

    private boolean validate(String value) {
        String error = null;
        // Stops at the first pattern not found, so only one error shows at a time. find() accepts
        // a match anywhere: a pattern "\d" passes "a1" and fails "abc", and the whole text must be
        // anchored with ^ and $.
        for (int i = 0; i < validatorPatterns.size() && error == null; i++) {
            if (!validatorPatterns.get(i).matcher(value).find())
                error = validatorErrors.get(i);
        }
        // A null error clears any error left from an earlier failed attempt.
        if (inputLayout != null)
            inputLayout.setError(error);
        else if (input != null)
            input.setError(error);
        return error == null;
    }

    /** The value is accepted only if the pattern is found in it; otherwise error is shown. */
    public void addValidator(Pattern pattern, String error) {
        validatorPatterns.add(pattern);
        validatorErrors.add(error);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private static EditText findEditText(View view) {
        // Depth-first, pre-order search; it returns the first EditText reached, or null.
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText editText = findEditText(group.getChildAt(i));
                if (editText != null)
                    return editText;
            }
        }
        return null;
    }

    private static TextInputLayout findInputLayout(View view) {
        // Walks up the ancestors and returns the nearest TextInputLayout, or null if none wraps
        // the field.
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent instanceof TextInputLayout)
                return (TextInputLayout) parent;
            parent = parent.getParent();
        }
        return null;
    }

    public static Builder<? extends TextInputDialog> build(Context context) {
        return new Builder<>(TextInputDialog.class, context);
    }

    /**
     * An abstract class rather than an interface, so callers only have to implement onSubmit.
     */
    public static abstract class Listener {
        public abstract void onSubmit(String value);

        public void onCancel() {
        }
    }

    /**
     * Every setter writes into one Bundle that create() attaches to a fresh dialog. dialogClass
     * must have an accessible no-argument constructor for newInstance to work.
     */
    public static class Builder<T extends TextInputDialog> {
        private final Class<T> dialogClass;
        private final Context context;
        private final Bundle args = new Bundle();

        public Builder(Class<T> dialogClass, Context context) {
            this.dialogClass = dialogClass;
            // A null context falls back to the application instance, which is still enough to
            // resolve the string resources.
            this.context = context != null ? context : App.getInstance();
        }

        public Builder<T> setTitle(@StringRes int title) {
            // The text is resolved now, while building, and stored as a CharSequence, so any
            // styling in the resource is kept.
            args.putCharSequence(ARG_TITLE, context.getText(title));
            return this;
        }

        public Builder<T> setHint(@StringRes int hint) {
            args.putCharSequence(ARG_HINT, context.getText(hint));
            return this;
        }

        public Builder<T> setValue(String value) {
            args.putString(ARG_VALUE, value);
            return this;
        }

        public Builder<T> setSelectValue(boolean selectValue) {
            args.putBoolean(ARG_SELECT_VALUE, selectValue);
            return this;
        }

        public Builder<T> setPositiveButton(@StringRes int name) {
            args.putCharSequence(ARG_POSITIVE, context.getText(name));
            return this;
        }

        public Builder<T> setNegativeButton(@StringRes int name) {
            args.putCharSequence(ARG_NEGATIVE, context.getText(name));
            return this;
        }

        public T create() {
            T dialog;
            try {
                dialog = dialogClass.newInstance();
            } catch (java.lang.InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException("Cannot create " + dialogClass.getName(), e);
            }
            // Each dialog gets its own copy of the Bundle, so later setter calls on the same
            // Builder don't change dialogs already created.
            dialog.setArguments(new Bundle(args));
            return dialog;
        }
    }
}
