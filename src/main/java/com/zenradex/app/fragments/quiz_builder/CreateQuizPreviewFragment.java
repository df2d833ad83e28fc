/*
 * Shows one quiz, passed as Gson JSON under the "quiz" argument, inside a QuizView and lets the
 * user check the answer and then retry. onCreateView builds the screen and registers this fragment
 * as the listener for both QuizView and the button. QuizView reports answer changes through
 * onAnswerChanged, and onClick switches between checking and editing. The isChecked flag drives
 * the button label, the button's enabled state, the result text and QuizView input, so each
 * onClick branch sets all of them together.
 */
package com.zenradex.app.fragments.quiz_builder;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenradex.app.R;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.views.quizzes.QuizView;
import com.zenradex.core.models.Quiz;

public class CreateQuizPreviewFragment extends AppFragment implements QuizView.Listener, View.OnClickListener {

    private QuizView quizView;
    private Button checkButton;
    private TextView resultText;
    /**
     * True after a check and until a retry; while it is set, the button reads Retry and stays
     * enabled whatever the answer is.
     */
    private boolean isChecked;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_quiz_preview, container, false);
        resultText = (TextView) view.findViewById(R.id.quiz_result);
        checkButton = (Button) view.findViewById(R.id.quiz_check_button);
        checkButton.setOnClickListener(this);

        Quiz quiz = null;
        Bundle args = getArguments();
        if (args != null && args.getString("quiz") != null)
            quiz = new Gson().fromJson(args.getString("quiz"), Quiz.class);
        // With no argument, or with JSON that Gson reads as null, the screen shows only a disabled
        // button and quizView stays null, which is why onDestroyView checks it.
        if (quiz == null) {
            checkButton.setEnabled(false);
            return view;
        }

        quizView = QuizView.create(getContext(), quiz);
        quizView.setListener(this);
        ((ViewGroup) view.findViewById(R.id.quiz_container)).addView(quizView);
        isChecked = false;
        checkButton.setText(R.string.quiz_check);
        // The button starts enabled only if QuizView already reports an answer; later changes
        // arrive through onAnswerChanged.
        checkButton.setEnabled(quizView.isAnswered());
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (quizView != null) {
            // Detaching the listener stops QuizView from calling onAnswerChanged, which touches
            // checkButton, after this fragment's views are gone.
            quizView.setListener(null);
            quizView = null;
        }
    }

    @Override
    public void onAnswerChanged(boolean isAnswered) {
        // After a check, answer changes are ignored so that the Retry button stays usable.
        if (!isChecked)
            checkButton.setEnabled(isAnswered);
    }

    @Override
    public void onClick(View v) {
        if (!isChecked) {
            // Input is locked right after grading so the answer cannot change while the result is
            // shown.
            boolean isCorrect = quizView.check();
            quizView.setInputEnabled(false);
            resultText.setVisibility(View.VISIBLE);
            resultText.setText(isCorrect ? R.string.quiz_correct : R.string.quiz_wrong);
            resultText.setBackgroundColor(ContextCompat.getColor(getContext(),
                    isCorrect ? R.color.app_accent_color : R.color.wrong_text));
            checkButton.setText(R.string.action_retry);
            isChecked = true;
        } else {
            quizView.reset();
            quizView.setInputEnabled(true);
            resultText.setVisibility(View.GONE);
            checkButton.setText(R.string.quiz_check);
            // After a reset, the button stays disabled until QuizView reports an answer again.
            checkButton.setEnabled(quizView.isAnswered());
            isChecked = false;
        }
    }
}
