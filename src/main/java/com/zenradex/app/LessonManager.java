/*
 * Holds the quiz sequence for one screen of a lesson, or for a module shortcut test, and builds
 * the fragment for the next step. The constructor rebuilds its state from fragment arguments: a
 * shortcut module id selects a sampled set of module questions, and otherwise a lesson id selects
 * that lesson's quizzes. The quiz id picks the position, and the mistakes counter is passed along.
 * Each next fragment gets new arguments, so progress through a sequence travels in the bundles
 * rather than in a shared object. Static helpers also cache comment counts per quiz.
 */
package com.zenradex.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.android.volley.Response;
import com.zenradex.app.fragments.QuizFragment;
import com.zenradex.app.fragments.TextFragment;
import com.zenradex.app.fragments.VideoFragment;
import com.zenradex.app.fragments.discussion.LessonCommentFragment;
import com.zenradex.core.models.Course;
import com.zenradex.core.models.Lesson;
import com.zenradex.core.models.Module;
import com.zenradex.core.models.Quiz;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.util.StringUtils;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LessonManager {

    public static final String ARG_LESSON_ID = "lesson_id";
    public static final String ARG_QUIZ_ID = "quiz_id";
    public static final String ARG_SHORTCUT_MODULE_ID = "shortcut_module_id";
    public static final String ARG_MISTAKES = "mistakes";

    public static final int QUIZ_TYPE_TEXT = 0;
    /**
     * Number of questions sampled for a shortcut test.
     */
    public static final int SHORTCUT_QUIZ_COUNT = 10;
    public static final int SHORTCUT_MAX_MISTAKES = 2;

    /**
     * Process-wide cache of comment counts keyed by getCountKey. It is shared by all instances and
     * emptied per key by invalidateCommentCount.
     */
    private static final Map<String, Integer> commentCounts = new HashMap<>();

    private Lesson lesson;
    private Module module;
    /**
     * Starts empty so the getters work even when the lesson or module cannot be found.
     */
    private List<Quiz> quizzes = new ArrayList<>();
    private int quizIndex;
    private int mistakes;

    public LessonManager(Bundle args) {
        Course course = App.getInstance().getCourseManager().getCourse();
        int quizId = args.getInt(ARG_QUIZ_ID, 0);
        int moduleId = args.getInt(ARG_SHORTCUT_MODULE_ID, 0);
        mistakes = args.getInt(ARG_MISTAKES, 0);

        // Any positive shortcut module id takes precedence over the lesson id.
        if (moduleId > 0) {
            module = course != null ? course.getModule(moduleId) : null;
            if (module != null)
                quizzes = getShortcutQuizzes(module);
        } else {
            lesson = App.getInstance().getCourseManager().getLessonById(args.getInt(ARG_LESSON_ID));
            if (lesson != null && lesson.getQuizzes() != null)
                quizzes = lesson.getQuizzes();
        }

        // If the quiz id is 0 or not in the list, quizIndex stays 0 and the sequence starts at its
        // first quiz.
        for (int i = 0; i < quizzes.size(); i++) {
            if (quizzes.get(i).getId() == quizId) {
                quizIndex = i;
                break;
            }
        }
    }

    public Lesson getLesson() {
        return lesson;
    }

    public Quiz getQuiz() {
        return quizzes.isEmpty() ? null : quizzes.get(quizIndex);
    }

    public int getQuizIndex() {
        return quizIndex;
    }

    public int getQuizCount() {
        return quizzes.size();
    }

    public int getQuizId() {
        Quiz quiz = getQuiz();
        return quiz == null ? 0 : quiz.getId();
    }

    public boolean isShortcut() {
        return module != null;
    }

    public int getMistakes() {
        return mistakes;
    }

    public boolean isLastQuiz() {
        // Also true for an empty list, because size() - 1 is then -1.
        return quizIndex >= quizzes.size() - 1;
    }

    public String getTitle() {
        if (lesson != null)
            return lesson.getName();
        if (module != null)
            return module.getName();
        return "";
    }

    /**
     * Reads the quiz at quizIndex + 1, so callers must check isLastQuiz first. In shortcut mode a
     * wrong answer adds one to the mistake count carried to the next fragment; for example, 1
     * mistake plus a wrong answer passes 2.
     */
    public Fragment getNextFragment(boolean isAnswerCorrect) {
        if (isShortcut()) {
            int nextMistakes = mistakes + (isAnswerCorrect ? 0 : 1);
            return createShortcutFragment(module.getId(), quizzes.get(quizIndex + 1).getId(), nextMistakes);
        }
        return getFragment(lesson, quizzes.get(quizIndex + 1).getId(), false);
    }

    public void completeQuiz() {
        Quiz quiz = getQuiz();
        if (quiz != null)
            App.getInstance().getProgressManager().completeQuiz(quiz.getId());
    }

    /**
     * A shortcut marks every lesson of its module complete at once.
     */
    public void completeLesson() {
        if (lesson != null) {
            App.getInstance().getProgressManager().completeLesson(lesson.getId());
        } else if (module != null && module.getLessons() != null) {
            for (Lesson moduleLesson : module.getLessons())
                App.getInstance().getProgressManager().completeLesson(moduleLesson.getId());
        }
    }

    /**
     * Picks the fragment type for a lesson step. A missing or text-type quiz gets a video intro
     * when the lesson has a video and skipIntro is false, and a text fragment otherwise. Any other
     * quiz shows a video intro first, then a text intro when the quiz has text, and only then the
     * quiz itself. If the quiz id is unknown, the lesson's first quiz is used.
     */
    public static Fragment getFragment(Lesson lesson, int quizId, boolean skipIntro) {
        Quiz quiz = lesson.getQuiz(quizId);
        if (quiz == null && lesson.getQuizzes() != null && !lesson.getQuizzes().isEmpty())
            quiz = lesson.getQuizzes().get(0);

        boolean isVideo = lesson.getType() == Lesson.TYPE_VIDEO && !StringUtils.isNullOrWhitespace(lesson.getVideoId());
        Fragment fragment;
        if (quiz == null || quiz.getType() == QUIZ_TYPE_TEXT) {
            fragment = isVideo && !skipIntro ? new VideoFragment() : new TextFragment();
        } else if (!skipIntro && isVideo) {
            fragment = new VideoFragment();
        } else if (!skipIntro && !StringUtils.isNullOrWhitespace(quiz.getText())) {
            fragment = new TextFragment();
        } else {
            fragment = new QuizFragment();
        }
        fragment.setArguments(new BundleBuilder()
                .putInt(ARG_LESSON_ID, lesson.getId())
                .putInt(ARG_QUIZ_ID, quiz == null ? 0 : quiz.getId())
                .toBundle());
        return fragment;
    }

    public static Fragment getShortcutFragment(int moduleId) {
        // Quiz id 0 makes the constructor start at the first sampled question, with no mistakes
        // yet.
        return createShortcutFragment(moduleId, 0, 0);
    }

    private static Fragment createShortcutFragment(int moduleId, int quizId, int mistakes) {
        Fragment fragment = new QuizFragment();
        fragment.setArguments(new BundleBuilder()
                .putInt(ARG_SHORTCUT_MODULE_ID, moduleId)
                .putInt(ARG_QUIZ_ID, quizId)
                .putInt(ARG_MISTAKES, mistakes)
                .toBundle());
        return fragment;
    }

    /**
     * Collects every non-text quiz from all lessons of the module. If there are more than
     * SHORTCUT_QUIZ_COUNT, it picks evenly spaced ones with index i * size / 10. For example, 25
     * questions give indices 0, 2, 5, 7, 10, 12, 15, 17, 20, 22.
     */
    private static List<Quiz> getShortcutQuizzes(Module module) {
        List<Quiz> questions = new ArrayList<>();
        if (module.getLessons() != null) {
            for (Lesson moduleLesson : module.getLessons()) {
                if (moduleLesson.getQuizzes() == null)
                    continue;
                for (Quiz quiz : moduleLesson.getQuizzes())
                    if (quiz.getType() != QUIZ_TYPE_TEXT)
                        questions.add(quiz);
            }
        }
        if (questions.size() <= SHORTCUT_QUIZ_COUNT)
            return questions;

        List<Quiz> selected = new ArrayList<>();
        for (int i = 0; i < SHORTCUT_QUIZ_COUNT; i++)
            selected.add(questions.get(i * questions.size() / SHORTCUT_QUIZ_COUNT));
        return selected;
    }

    private static String getCountKey(int quizId, int type) {
        // text and video comments are listed together
        return quizId + ":" + (type == LessonCommentFragment.TYPE_QUIZ ? LessonCommentFragment.TYPE_QUIZ : LessonCommentFragment.TYPE_TEXT_OR_VIDEO);
    }

    /**
     * Answers from the cache when it can; otherwise it asks the web service. Only successful
     * counts are cached. On a failure the listener receives null and the next call tries the
     * request again.
     */
    public static void loadCommentCount(final int quizId, final int type, final Response.Listener<Integer> listener) {
        final String key = getCountKey(quizId, type);
        Integer count = commentCounts.get(key);
        if (count != null) {
            listener.onResponse(count);
            return;
        }
        App.getInstance().getWebService().request(CountResult.class, "Discussion/GetLessonCommentCount",
                ParamMap.create()
                        .add("quizId", quizId)
                        .add("type", type == LessonCommentFragment.TYPE_QUIZ ? LessonCommentFragment.TYPE_QUIZ : LessonCommentFragment.TYPE_TEXT_OR_VIDEO),
                new Response.Listener<CountResult>() {
                    @Override
                    public void onResponse(CountResult response) {
                        if (response.isSuccessful()) {
                            commentCounts.put(key, response.getCount());
                            listener.onResponse(response.getCount());
                        } else {
                            listener.onResponse(null);
                        }
                    }
                });
    }

    public static void invalidateCommentCount(int quizId, int commentLoadType) {
        commentCounts.remove(getCountKey(quizId, commentLoadType));
    }

    /**
     * Response body for the count request; count stays 0 if the server omits it.
     */
    public static class CountResult extends ServiceResult {
        private int count;

        public int getCount() {
            return count;
        }
    }
}
