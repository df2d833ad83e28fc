/*
 * Shows one button per answer below the question and grades the selection. When exactly one answer
 * is correct, the buttons are radio buttons in one RadioGroup, so only one can be chosen;
 * otherwise they are independent checkboxes. answers and buttons are parallel lists, where index i
 * of one matches index i of the other, and check() relies on that. Every change in a button's
 * checked state calls notifyAnswerChanged.
 */
package com.zenradex.app.views.quizzes;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zenradex.core.models.Answer;
import com.zenradex.core.models.Quiz;

import java.util.ArrayList;
import java.util.List;

public class MultipleChoiceQuizView extends QuizView implements CompoundButton.OnCheckedChangeListener {

    private List<Answer> answers = new ArrayList<>();
    private List<CompoundButton> buttons = new ArrayList<>();
    private int defaultColor;

    public MultipleChoiceQuizView(Context context, Quiz quiz) {
        super(context, quiz);
        // Without answers, the lists stay empty, no buttons are built and isAnswered is false.
        if (quiz.getAnswers() != null)
            answers = quiz.getAnswers();

        int correctCount = 0;
        for (Answer answer : answers)
            if (answer.isCorrect())
                correctCount++;

        // Zero correct answers and several correct answers both give checkboxes.
        RadioGroup radioGroup = correctCount == 1 ? new RadioGroup(context) : null;
        for (Answer answer : answers) {
            CompoundButton button = radioGroup != null ? new RadioButton(context) : new CheckBox(context);
            button.setText(answer.getText());
            button.setPadding(button.getPaddingLeft(), dp(8), button.getPaddingRight(), dp(8));
            button.setOnCheckedChangeListener(this);
            // The text color before any marking, which reset() restores.
            defaultColor = button.getCurrentTextColor();
            buttons.add(button);
            if (radioGroup != null)
                radioGroup.addView(button);
            else
                addView(button);
        }
        if (radioGroup != null)
            addView(radioGroup);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        notifyAnswerChanged();
    }

    @Override
    public boolean isAnswered() {
        for (CompoundButton button : buttons)
            if (button.isChecked())
                return true;
        return false;
    }

    @Override
    public boolean check() {
        // The result is true only if every button's checked state equals its answer's correct
        // flag. Buttons that are checked, or should be, get colored. For example, with A and C
        // correct and A and B checked: A and C get the correct color (C as the missed one), B gets
        // the wrong color, and the result is false.
        boolean isCorrect = true;
        for (int i = 0; i < buttons.size(); i++) {
            CompoundButton button = buttons.get(i);
            boolean shouldBeChecked = answers.get(i).isCorrect();
            if (button.isChecked() != shouldBeChecked)
                isCorrect = false;
            if (button.isChecked() || shouldBeChecked)
                button.setTextColor(getMarkColor(shouldBeChecked));
        }
        return isCorrect;
    }

    @Override
    public void reset() {
        for (CompoundButton button : buttons) {
            // The listener is detached while unchecking, so no button fires its own notification;
            // a single notifyAnswerChanged follows the loop.
            button.setOnCheckedChangeListener(null);
            button.setChecked(false);
            button.setTextColor(defaultColor);
            button.setOnCheckedChangeListener(this);
        }
        // In single-choice mode the buttons' parent is the RadioGroup, which is cleared as well so
        // its selection matches the unchecked buttons.
        if (!buttons.isEmpty() && buttons.get(0).getParent() instanceof RadioGroup)
            ((RadioGroup) buttons.get(0).getParent()).clearCheck();
        notifyAnswerChanged();
    }

    @Override
    public void setInputEnabled(boolean enabled) {
        for (CompoundButton button : buttons)
            button.setEnabled(enabled);
    }
}
