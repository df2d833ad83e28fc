/*
 * Builds a multiple-choice quiz from a question, four answer texts and four checkboxes that mark
 * the correct answers, then opens a preview of it. On a preview tap, the fields are read into
 * member variables and the checkbox list is rebuilt. The entry is accepted only if every text is
 * non-empty and at least one box is checked. Accepted input becomes answers in random order, which
 * are serialized with Gson and passed to the preview fragment under the "quiz" argument key.
 */
package com.zenradex.app.fragments.quiz_builder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zenradex.app.R;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.views.quizzes.QuizView;
import com.zenradex.core.models.Answer;
import com.zenradex.core.models.Quiz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CreateMultipleQuiz extends AppFragment {

    private CreateQuizPreviewFragment createQuizPreview;
    /**
     * Hold the texts read on the most recent preview tap and are overwritten on each tap.
     */
    String answer1, answer2, answer3, answer4, question;
    List<Answer> answerList;
    Answer quizAnswer;
    /**
     * Built in the same order as the answer inputs, so index i marks answer i as correct or not.
     */
    private List<CheckBox> checkBoxList;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_multiple_choice_quiz, container, false);
        Button preview = (Button) rootView.findViewById(R.id.preview);
        final EditText questionInput = (EditText) rootView.findViewById(R.id.create_quiz_question_id);
        final EditText answer1Input = (EditText) rootView.findViewById(R.id.answer_1_text);
        final EditText answer2Input = (EditText) rootView.findViewById(R.id.answer_2_text);
        final EditText answer3Input = (EditText) rootView.findViewById(R.id.answer_3_text);
        final EditText answer4Input = (EditText) rootView.findViewById(R.id.answer_4_text);
        final CheckBox chkBox1 = (CheckBox) rootView.findViewById(R.id.answer_1_checkbox);
        final CheckBox chkBox2 = (CheckBox) rootView.findViewById(R.id.answer_2_checkbox);
        final CheckBox chkBox3 = (CheckBox) rootView.findViewById(R.id.answer_3_checkbox);
        final CheckBox chkBox4 = (CheckBox) rootView.findViewById(R.id.answer_4_checkbox);

        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer1 = answer1Input.getText().toString();
                answer2 = answer2Input.getText().toString();
                answer3 = answer3Input.getText().toString();
                answer4 = answer4Input.getText().toString();
                question = questionInput.getText().toString();
                // Rebuilt before the validity check because checkedBoxCount reads this list and
                // would fail if it were still unset.
                checkBoxList = new ArrayList<>();
                checkBoxList.add(chkBox1);
                checkBoxList.add(chkBox2);
                checkBoxList.add(chkBox3);
                checkBoxList.add(chkBox4);

                // Lengths are not trimmed, so whitespace alone counts as filled. When all texts
                // are present but no box is checked, the toast is shown.
                if (answer1.length() > 0 && answer2.length() > 0 && answer3.length() > 0 && answer4.length() > 0
                        && question.length() > 0 && checkedBoxCount() > 0) {

                    List<String> answerTexts = new ArrayList<>();
                    answerTexts.add(answer1);
                    answerTexts.add(answer2);
                    answerTexts.add(answer3);
                    answerTexts.add(answer4);

                    Quiz quiz = new Quiz();
                    quiz.setType(QuizView.TYPE_MULTIPLE_CHOICE);
                    quiz.setQuestion(question);
                    quiz.setAnswers(createAnswersAndShuffle(answerTexts, checkBoxList));

                    Gson gson = new Gson();
                    String quizJsonString = gson.toJson(quiz);
                    createQuizPreview = new CreateQuizPreviewFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("quiz", quizJsonString);
                    createQuizPreview.setArguments(bundle);
                    navigate(createQuizPreview);
                } else {
                    Toast.makeText(getContext(), "Please fill all blanks", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return rootView;
    }

    /**
     * Pairs texts and checkboxes by index, so both lists must have the same length and order, and
     * every answer shares one properties map instance. Shuffling happens after correctness is set,
     * so each flag stays with its text. For texts A, B, C, D with only the second box checked, B
     * is correct wherever it lands.
     */
    public List<Answer> createAnswersAndShuffle(List<String> answerTexts, List<CheckBox> checkBoxList) {
        answerList = new ArrayList<>();
        HashMap<String, String> properties = new HashMap<>();
        for (int i = 0; i < answerTexts.size(); i++) {
            quizAnswer = new Answer();
            quizAnswer.setText(answerTexts.get(i));
            if (checkBoxList.get(i).isChecked()) {
                quizAnswer.setIsCorrect(true);
            } else {
                quizAnswer.setIsCorrect(false);
            }
            quizAnswer.setProperties(properties);
            answerList.add(quizAnswer);
        }
        Collections.shuffle(answerList);
        return answerList;
    }

    /**
     * Counts the checked boxes in checkBoxList. The list must be non-null, which the preview
     * handler ensures before calling this.
     */
    public int checkedBoxCount() {
        int checkedCount = 0;
        for (int i = 0; i < checkBoxList.size(); i++) {
            if (checkBoxList.get(i).isChecked()) {
                checkedCount++;
            }
        }
        return checkedCount;
    }

}
