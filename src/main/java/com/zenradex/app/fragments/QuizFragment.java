/*
 * Shows one quiz of a lesson in a QuizView, and one button drives a three-state cycle: answering,
 * then correct or wrong. A header shows the quiz position and, in shortcut runs, the mistakes that
 * remain. A correct answer completes the quiz and the button then continues. A wrong answer allows
 * a retry in normal lessons, while in shortcut runs it moves on, or ends the run with a failure
 * dialog once the mistake limit would be passed. goNext goes to the next quiz fragment, or
 * completes the lesson and navigates back, with a success dialog for shortcuts.
 */
package com.zenradex.app.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenradex.app.LessonManager;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.fragments.discussion.LessonCommentFragment;
import com.zenradex.app.views.quizzes.QuizView;
import com.zenradex.core.models.Quiz;

public class QuizFragment extends LessonFragmentBase implements QuizView.Listener, View.OnClickListener {

    private static final int STATE_ANSWERING = 0;
    private static final int STATE_CORRECT = 1;
    private static final int STATE_WRONG = 2;

    private View content;
    private QuizView quizView;
    private Button checkButton;
    private TextView resultText;
    /**
     * Starts in answering; onClick moves it to correct or wrong, and a wrong state returns to
     * answering only on a retry in a normal lesson.
     */
    private int state = STATE_ANSWERING;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quiz, container, false);
        content = view.findViewById(R.id.lesson_content);
        resultText = (TextView) view.findViewById(R.id.quiz_result);
        checkButton = (Button) view.findViewById(R.id.quiz_check_button);
        checkButton.setOnClickListener(this);

        LessonManager lessonManager = getLessonManager();
        TextView progressText = (TextView) view.findViewById(R.id.lesson_progress);
        if (lessonManager.isShortcut()) {
            // Example: quiz index 0 of 5 with a limit of 3 and 1 mistake gives the arguments 1, 5
            // and 2.
            progressText.setText(getString(R.string.shortcut_progress_format, lessonManager.getQuizIndex() + 1,
                    lessonManager.getQuizCount(), LessonManager.SHORTCUT_MAX_MISTAKES - lessonManager.getMistakes()));
        } else {
            progressText.setText(getString(R.string.quiz_progress_format,
                    lessonManager.getQuizIndex() + 1, lessonManager.getQuizCount()));
        }

        Quiz quiz = lessonManager.getQuiz();
        // With no quiz, the screen starts in the correct state, so the button only continues and
        // quizView stays null.
        if (quiz == null) {
            state = STATE_CORRECT;
            checkButton.setText(R.string.action_continue);
            return view;
        }
        quizView = QuizView.create(getContext(), quiz);
        quizView.setListener(this);
        ((ViewGroup) view.findViewById(R.id.quiz_container)).addView(quizView);
        checkButton.setText(R.string.quiz_check);
        // Stays disabled until the QuizView reports an answer through onAnswerChanged.
        checkButton.setEnabled(false);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (quizView != null) {
            quizView.setListener(null);
            quizView = null;
        }
    }

    @Override
    public void onAnswerChanged(boolean isAnswered) {
        // Answer changes after a check are ignored, so the button keeps its result-state setting.
        if (state == STATE_ANSWERING)
            checkButton.setEnabled(isAnswered);
    }

    @Override
    public void onClick(View v) {
        LessonManager lessonManager = getLessonManager();
        switch (state) {
            case STATE_ANSWERING:
                // quizView is non-null here, because a missing quiz starts in the correct state
                // and never reaches answering.
                boolean isCorrect = quizView.check();
                quizView.setInputEnabled(false);
                showResult(isCorrect);
                if (isCorrect) {
                    lessonManager.completeQuiz();
                    state = STATE_CORRECT;
                    checkButton.setText(R.string.action_continue);
                } else if (lessonManager.isShortcut()) {
                    state = STATE_WRONG;
                    // Adds this wrong answer to getMistakes(); with a limit of 3 and 3 earlier
                    // mistakes, 4 > 3 ends the run with the failure dialog.
                    if (lessonManager.getMistakes() + 1 > LessonManager.SHORTCUT_MAX_MISTAKES) {
                        checkButton.setEnabled(false);
                        showShortcutResult(false);
                    } else {
                        checkButton.setText(R.string.action_continue);
                    }
                } else {
                    state = STATE_WRONG;
                    checkButton.setText(R.string.action_retry);
                }
                break;
            case STATE_WRONG:
                // Normal lessons reset the quiz for another try, while shortcut runs move on with
                // a wrong result.
                if (!lessonManager.isShortcut()) {
                    quizView.reset();
                    quizView.setInputEnabled(true);
                    resultText.setVisibility(View.GONE);
                    state = STATE_ANSWERING;
                    checkButton.setText(R.string.quiz_check);
                    checkButton.setEnabled(false);
                    break;
                }
                goNext(false);
                break;
            default:
                // Covers the correct state, including the no-quiz case.
                goNext(true);
                break;
        }
    }

    private void showResult(boolean isCorrect) {
        resultText.setVisibility(View.VISIBLE);
        resultText.setText(isCorrect ? R.string.quiz_correct : R.string.quiz_wrong);
        resultText.setBackgroundColor(ContextCompat.getColor(getContext(),
                isCorrect ? R.color.app_accent_color : R.color.wrong_text));
    }

    private void goNext(boolean isCorrect) {
        LessonManager lessonManager = getLessonManager();
        // Moves to the next quiz only when this quiz exists and is not the last one; otherwise the
        // lesson finishes here.
        if (!lessonManager.isLastQuiz() && lessonManager.getQuiz() != null) {
            navigate(lessonManager.getNextFragment(isCorrect));
            return;
        }
        if (lessonManager.isShortcut()) {
            lessonManager.completeLesson();
            showShortcutResult(true);
            return;
        }
        // Completes the lesson only when the manager has one, but always navigates back.
        if (lessonManager.getLesson() != null)
            lessonManager.completeLesson();
        navigateBack();
    }

    private void showShortcutResult(boolean passed) {
        MessageDialog.create(getContext(),
                passed ? R.string.shortcut_passed_title : R.string.shortcut_failed_title,
                passed ? R.string.shortcut_passed_text : R.string.shortcut_failed_text,
                R.string.action_ok, -1, new MessageDialog.Listener() {
                    @Override
                    public void onResult(int result) {
                        // Any dialog result leaves the screen.
                        navigateBack();
                    }
                }).show(getChildFragmentManager());
    }

    @Override
    protected View getShiftView() {
        return content;
    }

    @Override
    protected int getCommentType() {
        return LessonCommentFragment.TYPE_QUIZ;
    }
}
