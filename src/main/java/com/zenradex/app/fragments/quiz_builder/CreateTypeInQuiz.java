/*
 * Collects a type-in quiz's question, answer, prefix and postfix, and builds a Quiz from them when
 * Preview is tapped. The Quiz goes to CreateQuizPreviewFragment as Gson JSON. The click handler
 * first checks the required fields. It then builds a single correct Answer that carries prefix and
 * postfix in its properties map, and wraps it in a Quiz of type QuizView.TYPE_TYPE_IN. The JSON is
 * placed under the argument key that the preview fragment reads.
 */
package com.zenradex.app.fragments.quiz_builder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class CreateTypeInQuiz extends AppFragment {

    private EditText question;
    private EditText prefix;
    private EditText answer;
    private EditText postfix;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_type_in_quiz, container, false);
        question = (EditText) rootView.findViewById(R.id.create_quiz_question_id);
        prefix = (EditText) rootView.findViewById(R.id.create_quiz_prefix);
        answer = (EditText) rootView.findViewById(R.id.create_quiz_answer);
        postfix = (EditText) rootView.findViewById(R.id.create_quiz_postfix);
        Button preview = (Button) rootView.findViewById(R.id.preview);

        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the question and the answer must be non-blank after trimming; prefix and
                // postfix may be empty. The check trims, but the stored values keep their spaces,
                // so " 42 " is saved as " 42 ".
                if (question.getText().toString().trim().length() == 0
                        || answer.getText().toString().trim().length() == 0) {
                    Toast.makeText(getContext(), R.string.quiz_builder_fill_hint, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Both keys are always put, so an empty prefix is stored as "" rather than left
                // out.
                HashMap<String, String> properties = new HashMap<>();
                properties.put("prefix", prefix.getText().toString());
                properties.put("postfix", postfix.getText().toString());

                Answer quizAnswer = new Answer();
                quizAnswer.setText(answer.getText().toString());
                quizAnswer.setIsCorrect(true);
                quizAnswer.setProperties(properties);

                Quiz quiz = new Quiz();
                quiz.setType(QuizView.TYPE_TYPE_IN);
                quiz.setQuestion(question.getText().toString());
                // The quiz holds exactly one answer, and it is marked correct.
                quiz.setAnswers(new ArrayList<Answer>());
                quiz.getAnswers().add(quizAnswer);

                Bundle bundle = new Bundle();
                // The key "quiz" must match the key CreateQuizPreviewFragment reads, or the
                // preview shows no quiz and a disabled button.
                bundle.putString("quiz", new Gson().toJson(quiz));
                CreateQuizPreviewFragment createQuizPreview = new CreateQuizPreviewFragment();
                createQuizPreview.setArguments(bundle);
                navigate(createQuizPreview);
            }
        });
        return rootView;
    }
}
