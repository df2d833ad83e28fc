/*
 * Base for the quiz views: the constructor puts the question text at the top of a vertical layout,
 * and each subclass adds its inputs below it. create picks the subclass from the quiz type.
 * Subclasses call notifyAnswerChanged whenever the input changes, so the listener hears whether
 * the quiz now counts as answered. check() marks the inputs with getMarkColor and returns whether
 * they are right, and reset() clears both the inputs and the marking.
 */
package com.zenradex.app.views.quizzes;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenradex.app.R;
import com.zenradex.core.models.Answer;
import com.zenradex.core.models.Quiz;

public abstract class QuizView extends LinearLayout {

    public static final int TYPE_MULTIPLE_CHOICE = 1;
    public static final int TYPE_TYPE_IN = 2;
    public static final int TYPE_PLACEHOLDER = 3;

    protected final Quiz quiz;
    private Listener listener;

    protected QuizView(Context context, Quiz quiz) {
        super(context);
        this.quiz = quiz;
        setOrientation(VERTICAL);
        TextView question = new TextView(context);
        question.setText(quiz.getQuestion());
        question.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        question.setTextColor(ContextCompat.getColor(context, R.color.black_87));
        question.setPadding(0, 0, 0, dp(16));
        addView(question);
    }

    /**
     * Any type other than 2 or 3, including an unknown one, gets the multiple-choice view.
     */
    public static QuizView create(Context context, Quiz quiz) {
        switch (quiz.getType()) {
            case TYPE_TYPE_IN:
                return new TypeInQuizView(context, quiz);
            case TYPE_PLACEHOLDER:
                return new PlaceholderQuizView(context, quiz);
            default:
                return new MultipleChoiceQuizView(context, quiz);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    protected void notifyAnswerChanged() {
        // isAnswered is asked at the moment of the change; without a listener nothing happens.
        if (listener != null)
            listener.onAnswerChanged(isAnswered());
    }

    public abstract boolean isAnswered();

    public abstract boolean check();

    public abstract void reset();

    public abstract void setInputEnabled(boolean enabled);

    protected int dp(int value) {
        // Converts dp to pixels, truncating the result: 8dp at density 1.5 gives 12, and 4dp at
        // density 1.33 gives 5.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    protected int getMarkColor(boolean isCorrect) {
        return ContextCompat.getColor(getContext(), isCorrect ? R.color.app_accent_color : R.color.wrong_text);
    }

    protected TextView createCodeText(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTypeface(Typeface.MONOSPACE);
        view.setTextColor(ContextCompat.getColor(getContext(), R.color.black_87));
        return view;
    }

    protected static String getProperty(Answer answer, String key) {
        // Returns "" when the property map or the key is missing, so callers can add the text
        // without null checks.
        if (answer.getProperties() == null || answer.getProperties().get(key) == null)
            return "";
        return answer.getProperties().get(key);
    }

    protected static boolean matches(String input, String expected) {
        // Both sides are trimmed and compared ignoring case, so " Foo " matches "foo". A null
        // expected text counts as "", so only blank input matches it; input must not be null.
        return input.trim().equalsIgnoreCase(expected == null ? "" : expected.trim());
    }

    public interface Listener {
        void onAnswerChanged(boolean isAnswered);
    }
}
