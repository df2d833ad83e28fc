/*
 * Shows one text step of a lesson: it displays the 1-based quiz position, renders the quiz text
 * through a TextParser, and handles the continue button. On continue it either completes the quiz
 * and moves to the next fragment, or, on the last quiz, completes the lesson and goes back. The
 * parser exists only while the view does, because onDestroyView releases it.
 */
package com.zenradex.app.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenradex.app.LessonManager;
import com.zenradex.app.R;
import com.zenradex.app.fragments.discussion.LessonCommentFragment;
import com.zenradex.app.parsers.TextParser;
import com.zenradex.core.models.Quiz;
import com.zenradex.core.util.StringUtils;

public class TextFragment extends LessonFragmentBase {

    private View content;
    private TextParser parser;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lesson_text, container, false);
        content = view.findViewById(R.id.lesson_content);

        LessonManager lessonManager = getLessonManager();
        TextView progressText = (TextView) view.findViewById(R.id.lesson_progress);
        // The index is zero-based, so index 0 of 5 quizzes is shown as 1 and 5 through the format
        // string.
        progressText.setText(getString(R.string.quiz_progress_format,
                lessonManager.getQuizIndex() + 1, lessonManager.getQuizCount()));

        Quiz quiz = lessonManager.getQuiz();
        // With no quiz or blank text, no parser is created and parser stays null, which is why
        // onDestroyView checks it.
        if (quiz != null && !StringUtils.isNullOrWhitespace(quiz.getText())) {
            parser = new TextParser(getContext());
            parser.parse(quiz.getText());
            ((ViewGroup) view.findViewById(R.id.text_container)).addView(parser.getLayout());
        }

        view.findViewById(R.id.lesson_continue_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinue();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The parser is released and cleared with the view, so a rebuilt view parses the text
        // again with a new instance.
        if (parser != null) {
            parser.release();
            parser = null;
        }
    }

    private void onContinue() {
        LessonManager lessonManager = getLessonManager();
        Quiz quiz = lessonManager.getQuiz();
        // Without a current quiz or lesson there is nothing to advance to, so the fragment just
        // leaves.
        if (quiz == null || lessonManager.getLesson() == null) {
            navigateBack();
            return;
        }
        // A quiz that is not a text quiz is not completed here; the fragment LessonManager picks
        // for that quiz id is opened instead.
        if (quiz.getType() != LessonManager.QUIZ_TYPE_TEXT) {
            navigate(LessonManager.getFragment(lessonManager.getLesson(), quiz.getId(), true));
            return;
        }
        lessonManager.completeQuiz();
        // On the last quiz the whole lesson is completed before returning; otherwise the next
        // quiz's fragment replaces this one.
        if (lessonManager.isLastQuiz()) {
            lessonManager.completeLesson();
            navigateBack();
        } else {
            navigate(lessonManager.getNextFragment(true));
        }
    }

    @Override
    protected View getShiftView() {
        return content;
    }

    @Override
    protected int getCommentType() {
        return LessonCommentFragment.TYPE_TEXT;
    }
}
