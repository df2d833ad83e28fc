/*
 * Builds a quiz with a single answer text and opens a preview of it, while controlling how the
 * window responds to the soft keyboard. The preview tap requires both fields to be non-empty. It
 * then wraps the answer as the only, correct answer of a type-in quiz, serializes the quiz with
 * Gson and passes it to the preview fragment under the "quiz" key.
 */
package com.zenradex.app.fragments.quiz_builder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zenradex.app.R;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.views.quizzes.QuizView;
import com.zenradex.core.models.Answer;
import com.zenradex.core.models.Quiz;

import java.util.ArrayList;
import java.util.HashMap;

public class CreateOutputQuizFragment extends AppFragment {

    private EditText question;
    private EditText answer;
    private CreateQuizPreviewFragment createQuizPreview;
    private Answer quizAnswer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_output_quiz, container, false);
        question = (EditText) rootView.findViewById(R.id.create_quiz_question_id);
        answer = (EditText) rootView.findViewById(R.id.create_quiz_answer);
        Button preview = (Button) rootView.findViewById(R.id.preview);
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The length check is untrimmed, so whitespace counts as input. On failure a toast
                // is shown and nothing is built.
                if (question.getText().length() > 0 && answer.getText().length() > 0) {
                    createQuizPreview = new CreateQuizPreviewFragment();
                    Bundle bundle = new Bundle();
                    quizAnswer = new Answer();
                    quizAnswer.setText(answer.getText().toString());
                    quizAnswer.setIsCorrect(true);
                    HashMap<String, String> properties = new HashMap<>();
                    // An empty properties map is set explicitly, the same way the multiple-choice
                    // builder does.
                    quizAnswer.setProperties(properties);
                    Quiz quiz = new Quiz();
                    quiz.setType(QuizView.TYPE_TYPE_IN);
                    quiz.setQuestion(question.getText().toString());
                    // A fresh list is installed first because the single correct answer is added
                    // through getAnswers.
                    quiz.setAnswers(new ArrayList<Answer>());
                    quiz.getAnswers().add(quizAnswer);
                    Gson gson = new Gson();
                    String quizJsonString = gson.toJson(quiz);
                    bundle.putString("quiz", quizJsonString);
                    createQuizPreview.setArguments(bundle);
                    navigate(createQuizPreview);
                } else {
                    Toast.makeText(getContext(), "Please fill question and answer", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resize mode lets the window shrink when the keyboard opens. It is set here and again in
        // onResume because onPause switches to pan mode, so returning to this screen restores
        // resize.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Switches to pan mode when this screen pauses, so later screens in the same activity keep
        // pan behaviour unless they set their own mode.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }
}
