/*
 * Base class for lesson screens that adds a comments panel on top of a lesson built from the
 * fragment arguments. onViewCreated connects the comments button, which opens a
 * LessonCommentFragment inline when the layout has a comments container and otherwise navigates to
 * it as its own screen. While the panel is open, the view from getShiftView and the button are
 * hidden, and back presses go to the panel first. The comment count on the button comes from an
 * async load, and a request counter drops replies that arrive after a newer load or after the view
 * is gone. Subclasses supply the view to hide and the comment type.
 */
package com.zenradex.app.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.LessonManager;
import com.zenradex.app.R;
import com.zenradex.app.fragments.discussion.LessonCommentFragment;

import java.util.Collections;

public abstract class LessonFragmentBase extends AppFragment {

    public static final String ENTRY_LESSON = "Lesson";

    /**
     * Built on first use by getLessonManager, which onCreate already calls to set the screen name.
     */
    private LessonManager lessonManager;
    private TextView commentsButton;
    private View commentsContainer;
    private LessonCommentFragment commentFragment;
    /**
     * Generation counter: loadCommentCount and onDestroyView both increment it, so only the newest
     * count request, on a live view, can update the button.
     */
    private int commentCountRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(getLessonManager().getTitle());
    }

    public LessonManager getLessonManager() {
        if (lessonManager == null)
            lessonManager = new LessonManager(getArguments() != null ? getArguments() : new Bundle());
        return lessonManager;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        commentsContainer = view.findViewById(R.id.lesson_comments_container);
        commentsButton = (TextView) view.findViewById(R.id.quiz_comments_button);
        if (commentsButton != null) {
            // Shortcut runs get no comments button and never load a count.
            if (getLessonManager().isShortcut()) {
                commentsButton.setVisibility(View.GONE);
            } else {
                commentsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showComments();
                    }
                });
                loadCommentCount();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Invalidates any count request still in flight, because its captured number will no
        // longer match.
        commentCountRequest++;
        commentsButton = null;
        commentsContainer = null;
        commentFragment = null;
    }

    private void loadCommentCount() {
        // Example: a request made when the counter is 3 still returns after hideComments has
        // raised it to 4; since 3 != 4, the old result is dropped.
        final int request = ++commentCountRequest;
        // Shows the plain label until a count arrives; a null count leaves this label in place.
        commentsButton.setText(R.string.lesson_comments);
        LessonManager.loadCommentCount(getLessonManager().getQuizId(), getCommentType(), new Response.Listener<Integer>() {
            @Override
            public void onResponse(Integer count) {
                if (request != commentCountRequest || commentsButton == null || count == null)
                    return;
                commentsButton.setText(getString(R.string.lesson_comments_format, count));
            }
        });
    }

    protected void showComments() {
        LessonCommentFragment fragment = LessonCommentFragment.forQuiz(getLessonManager().getQuizId(), getCommentType());
        // With no inline container, comments open as a separate screen and commentFragment stays
        // null, so onBackPressed does not treat them as an open panel.
        if (commentsContainer == null) {
            navigate(fragment);
            return;
        }
        // Marks the inline panel as open for hideComments, maximizeComments and onBackPressed.
        commentFragment = fragment;
        getChildFragmentManager().beginTransaction()
                .replace(R.id.lesson_comments_container, fragment)
                .commitAllowingStateLoss();
        commentsContainer.setVisibility(View.VISIBLE);
        View shiftView = getShiftView();
        if (shiftView != null)
            shiftView.setVisibility(View.GONE);
        if (commentsButton != null)
            commentsButton.setVisibility(View.GONE);
    }

    protected void hideComments() {
        if (commentFragment != null) {
            getChildFragmentManager().beginTransaction()
                    .remove(commentFragment)
                    .commitAllowingStateLoss();
            commentFragment = null;
        }
        if (commentsContainer != null)
            commentsContainer.setVisibility(View.GONE);
        View shiftView = getShiftView();
        if (shiftView != null)
            shiftView.setVisibility(View.VISIBLE);
        if (commentsButton != null) {
            commentsButton.setVisibility(View.VISIBLE);
            // Reloads the count after the panel closes so the label is current again.
            loadCommentCount();
        }
    }

    /**
     * Returns true only when this call opened the panel, and false when it was already open
     * inline.
     */
    public boolean maximizeComments() {
        if (commentFragment == null) {
            showComments();
            return true;
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // The comment fragment handles back first; if it does not use the press, the panel closes,
        // and in both cases the press is used up here.
        if (commentFragment != null) {
            if (!commentFragment.onBackPressed())
                hideComments();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public String getEntryName() {
        return ENTRY_LESSON;
    }

    @Override
    public Entry getEntry(Fragment currentFragment) {
        // a lesson screen replaces the previous lesson screen instead of stacking on it
        return new Entry(null, Collections.singletonList(ENTRY_LESSON));
    }

    protected abstract View getShiftView();

    protected abstract int getCommentType();
}
