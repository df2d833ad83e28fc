/*
 * A free-text quiz: one single-line monospace field, placed between the prefix and postfix of the
 * expected answer when those exist, is graded against that answer's text. Each text change reaches
 * notifyAnswerChanged through the TextWatcher callbacks, of which only afterTextChanged does
 * anything.
 */
package com.zenradex.app.views.quizzes;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenradex.core.models.Answer;
import com.zenradex.core.models.Quiz;

public class TypeInQuizView extends QuizView implements TextWatcher {

    private EditText input;
    private Answer answer;
    private int defaultColor;

    public TypeInQuizView(Context context, Quiz quiz) {
        super(context, quiz);
        if (quiz.getAnswers() != null) {
            for (Answer candidate : quiz.getAnswers()) {
                // Keeps the first correct answer, or the first answer if none is correct. For
                // example, [A wrong, B correct, C correct] picks A, then B; C does not replace B
                // because B is already correct.
                if (answer == null || candidate.isCorrect() && !answer.isCorrect())
                    answer = candidate;
            }
        }

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        input = new EditText(context);
        input.setTypeface(Typeface.MONOSPACE);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setMinEms(4);
        input.addTextChangedListener(this);
        defaultColor = input.getCurrentTextColor();

        String prefix = answer == null ? "" : getProperty(answer, "prefix");
        String postfix = answer == null ? "" : getProperty(answer, "postfix");
        if (!prefix.isEmpty())
            row.addView(createCodeText(prefix));
        // The field takes the row's free width between the prefix and postfix texts.
        row.addView(input, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        if (!postfix.isEmpty())
            row.addView(createCodeText(postfix));
        addView(row);
    }

    public String getInput() {
        return input.getText().toString();
    }

    @Override
    public boolean isAnswered() {
        // Whitespace alone does not count as an answer.
        return input.getText().toString().trim().length() > 0;
    }

    @Override
    public boolean check() {
        // Without any answer the quiz can never be correct; otherwise the input must equal the
        // answer text, trimmed and ignoring case.
        boolean isCorrect = answer != null && matches(getInput(), answer.getText());
        input.setTextColor(getMarkColor(isCorrect));
        return isCorrect;
    }

    @Override
    public void reset() {
        // Setting the text fires afterTextChanged, so the listener hears that the quiz is no
        // longer answered.
        input.setText("");
        input.setTextColor(defaultColor);
    }

    @Override
    public void setInputEnabled(boolean enabled) {
        input.setEnabled(enabled);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        notifyAnswerChanged();
    }
}
