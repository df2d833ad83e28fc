/*
 * Robolectric tests that drive ProfileActivity against the test server of ServerTest, which
 * supplies app(), await, call and server. Each test first logs in through start, or signs up a
 * user through register, or builds the activity directly as a guest. It then walks the screens by
 * visible text: tap clicks the nearest clickable ancestor of a matching TextView and then runs the
 * main looper briefly, and the await helpers poll until a fragment or text shows up. Answers are
 * checked both in the UI and on the server, through progress, call and commentCount. Some tests
 * point the service URL at an address that cannot be reached, to make requests fail, and then
 * restore server.getUrl().
 */
package com.zenradex.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.zenradex.ServerTest;
import com.zenradex.app.fragments.CourseFragment;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.fragments.LessonsFragment;
import com.zenradex.app.fragments.QuizFragment;
import com.zenradex.app.fragments.TextFragment;
import com.zenradex.app.fragments.VideoFragment;
import com.zenradex.app.fragments.discussion.LessonCommentFragment;
import com.zenradex.app.fragments.profile.ManageCoursesFragment;
import com.zenradex.app.parsers.GlossarySpan;
import com.zenradex.app.views.LevelProgressBar;
import com.zenradex.app.fragments.profile.HomeFragment;
import com.zenradex.core.models.CourseBase;
import com.zenradex.core.models.LessonComment;
import com.zenradex.core.web.AuthenticationResult;
import com.zenradex.core.web.LessonCommentResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ProgressResult;
import com.zenradex.core.web.ServiceResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every helper that reads the screen goes through the activity field, so a test must set it first,
 * either through start or register or by building the activity itself.
 */
public class LearningTest extends ServerTest {

    /**
     * The activity under test. It is replaced when a test recreates the activity, so that later
     * waits look at the new instance.
     */
    private ProfileActivity activity;

    /**
     * Logs in, then loads the user's components, and only then builds the activity, so it opens
     * with a loaded profile; it returns once HomeFragment is current. Each asynchronous step sets
     * its own flag, and the next step starts only after await sees that flag.
     */
    private void start(String email, String password) throws Exception {
        // An array lets the anonymous listeners set the flags, because they may only capture
        // effectively final locals.
        final boolean[] done = new boolean[2];
        app().getUserManager().login(email, password, new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult result) {
                done[0] = true;
            }
        });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
        app().initializeUserComponents(new App.InitializationListener() {
            @Override
            public void onSuccess() {
                done[1] = true;
            }

            // An error also ends the wait, so the activity is still built when initialization
            // fails.
            @Override
            public void onError() {
                done[1] = true;
            }
        });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[1];
            }
        });
        // setup() moves the activity through create, start and resume, so its fragments get views.
        activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getCurrentFragment() instanceof HomeFragment;
            }
        });
    }

    /**
     * Tab 0 is the Learn tab. The method waits first for a CourseFragment with a view, then until
     * that view shows more than three non-empty visible texts, so that callers can find module
     * names and links in it.
     */
    private CourseFragment openLearnTab() throws Exception {
        activity.setTab(0);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findFragment(CourseFragment.class) != null;
            }
        });
        final CourseFragment fragment = findFragment(CourseFragment.class);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(fragment.getView()).size() > 3;
            }
        });
        return fragment;
    }

    /**
     * Searches breadth-first through the activity's fragments and every nested child fragment, and
     * returns the first fragment of the type whose view exists, or null.
     */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T findFragment(Class<T> type) {
        // A copy is used, so that child fragments can be appended while the loop is still
        // indexing; each appended child is visited in a later turn.
        List<Fragment> all = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            Fragment f = all.get(i);
            if (f == null)
                continue;
            // A match whose view is not created yet is passed over, and the search goes on into
            // its children and the later entries.
            if (type.isInstance(f) && f.getView() != null)
                return (T) f;
            // getFragments could return null in older support libraries, so that case is skipped.
            if (f.getChildFragmentManager().getFragments() != null)
                all.addAll(f.getChildFragmentManager().getFragments());
        }
        return null;
    }

    /**
     * Gives the non-empty texts of the visible TextViews, in depth-first order. Buttons and
     * EditTexts are included, since they are TextViews. Used for counts and in failure messages.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE cuts off its whole subtree, so texts inside hidden containers
        // are never reported.
        if (view == null || view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Taps the view showing the text, or its nearest clickable parent. */
    private static void tap(View root, String text) {
        // The assertion message lists everything visible, which shows what was on screen when the
        // text was missing.
        View view = find(root, text);
        assertNotNull("no view shows " + text + " in " + texts(root), view);
        // Climbs until it finds a clickable view or runs out of View parents; when nothing is
        // clickable, the topmost view is clicked.
        while (!view.isClickable() && view.getParent() instanceof View)
            view = (View) view.getParent();
        view.performClick();
        // Runs the work the click posted, such as fragment transactions and dialogs, before the
        // caller looks again.
        idle();
    }

    /**
     * Depth-first search for the first visible TextView whose whole text equals the given string.
     * A partial match does not count, and hidden subtrees are skipped.
     */
    private static View find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Runs what is due within a short while (layout passes, short delays). */
    private static void idle() {
        // Moves the main looper's clock forward 200 ms and runs every task that is due by then.
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
    }

    /**
     * Same as idle, but over whole seconds, for work that is posted with longer delays, such as
     * dialogs shown one after another.
     */
    private static void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    /**
     * Assumes that the current fragment already has its view.
     */
    private View screen() {
        return activity.getCurrentFragment().getView();
    }

    /**
     * Wraps the wait so that a timeout names the expected fragment and text and shows the fragment
     * and texts actually seen.
     */
    private void awaitScreen(final Class<? extends Fragment> type, final String text) throws Exception {
        try {
            awaitScreenOnce(type, text);
        } catch (AssertionError e) {
            Fragment current = activity.getCurrentFragment();
            throw new AssertionError("waited for " + type.getSimpleName() + " showing " + text + ", saw "
                    + current + " " + (current.getView() != null ? texts(current.getView()) : ""));
        }
    }

    /**
     * A null text means that any view of the given type satisfies the wait.
     */
    private void awaitScreenOnce(final Class<? extends Fragment> type, final String text) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment current = activity.getCurrentFragment();
                return type.isInstance(current) && current.getView() != null
                        && (text == null || find(current.getView(), text) != null);
            }
        });
    }

    /**
     * Rethrows a timeout with the texts that were visible under root at the moment of failure.
     */
    private void awaitText(final View root, final String text) throws Exception {
        try {
            awaitTextOnce(root, text);
        } catch (AssertionError e) {
            throw new AssertionError("waited for " + text + ", saw " + texts(root));
        }
    }

    private void awaitTextOnce(final View root, final String text) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Runs the looper on every poll, so posted UI updates can land between checks.
                idle();
                return find(root, text) != null;
            }
        });
    }

    /** The last dialog shown: its texts and buttons. */
    private static Dialog dialog() {
        // Runs pending work first, so a dialog whose show was posted counts as the latest.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /**
     * The button is one of the DialogInterface.BUTTON_* constants. The latest dialog must be an
     * AlertDialog from the support library.
     */
    private static void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        idle();
    }

    /**
     * Reads the user's progress straight from the server with no parameters, so it shows what was
     * actually pushed, not local state.
     */
    private ProgressResult progress() throws Exception {
        return call(ProgressResult.class, "GetProgress", null);
    }

    /**
     * Only waits for a LessonsFragment with a view, with no text to match.
     */
    private void openModule(String name) throws Exception {
        tap(openLearnTab().getView(), name);
        awaitScreen(LessonsFragment.class, null);
    }

    /**
     * Selects an answer and submits it; the caller checks the result, as no wait is done here.
     */
    private void check(String answer) throws Exception {
        tap(screen(), answer);
        tap(screen(), "Check");
    }

    /**
     * For this user the first two modules are open, shown at full alpha, and Functions is locked,
     * shown at 0.6 alpha with a "Module locked" dialog. The shortcut link is offered too.
     */
    @Test
    public void learnTabShowsTheModulesWithTheirStates() throws Exception {
        start("ada@zenradex.test", "lovelace1");
        View view = openLearnTab().getView();
        // Alpha is set on the row, which is the direct parent of the title text.
        assertEquals(1f, parentOf(find(view, "Basic Concepts")).getAlpha(), 0f);
        assertEquals(1f, parentOf(find(view, "Control Structures")).getAlpha(), 0f);
        assertEquals(0.6f, parentOf(find(view, "Functions")).getAlpha(), 0.01f);
        assertNotNull(find(view, "Take a shortcut"));

        tap(view, "Functions");
        // The locked module opens a dialog instead of the lessons.
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Module locked"));
        press(DialogInterface.BUTTON_POSITIVE);

        tap(view, "Basic Concepts");
        awaitScreen(LessonsFragment.class, "Welcome to Python");
        // The first module lists three lessons marked Completed.
        assertEquals(3, Collections.frequency(texts(screen()), "Completed"));
    }

    /**
     * Assumes the view has a View as parent; there is no null check.
     */
    private static View parentOf(View view) {
        return (View) view.getParent();
    }

    @Test
    public void pickerManageAndPreviewCourses() throws Exception {
        start("grace@zenradex.test", "cobol1959");
        View course = openLearnTab().getView();
        tap(course, "Change");
        // With one course the picker holds two entries; the user with two courses in
        // switchCourseWithThePicker gets three.
        assertEquals(2, pick("Manage your courses"));
        awaitScreen(ManageCoursesFragment.class, "Python");

        tap(screen(), "Remove");
        press(DialogInterface.BUTTON_POSITIVE);
        // The removal finishes asynchronously, so the test waits until the local profile has no
        // skills left.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app().getUserManager().getProfile().getSkills().isEmpty();
            }
        });
        activity.onBackPressed();
        idle();
        // A fresh lookup is needed, because the Learn tab's fragment may be a different instance
        // after going back.
        awaitText(findFragment(CourseFragment.class).getView(), "You have no courses yet.");

        tap(findFragment(CourseFragment.class).getView(), "Add a course");
        awaitScreen(ManageCoursesFragment.class, "Python");
        tap(screen(), "Add");
        // Reset is shown only once the course has been added.
        awaitText(screen(), "Reset");
        tap(screen(), "Reset");
        press(DialogInterface.BUTTON_POSITIVE);
        // After Add the profile again holds a single skill, which is why the check reads get(0).
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return app().getUserManager().getProfile().getSkills().get(0).getProgress() == 0f;
            }
        });
        // The reset also cleared the lessons on the server.
        assertTrue(progress().getLessons().isEmpty());

        tap(screen(), "Python");
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Open course"));
        tap(dialog().getWindow().getDecorView(), "Open course");
        awaitScreen(HomeFragment.class, null);
        View modules = openLearnTab().getView();
        // After the reset, the second module goes back to the locked alpha of 0.6.
        assertEquals(0.6f, parentOf(find(modules, "Control Structures")).getAlpha(), 0.01f);
    }

    @Test
    public void switchCourseWithThePicker() throws Exception {
        register("switcher@zenradex.test");
        addJavaScriptCourse();
        activity.onBackPressed();
        awaitScreen(HomeFragment.class, null);
        // Gives work delayed up to a second time to run before the Learn tab is used.
        later(1);
        tap(learnView(), "Change");
        assertEquals(3, pick("JavaScript"));
        awaitLearnText("JS Basics");
        tap(learnView(), "Change");
        pick("Python");
        awaitLearnText("Basic Concepts");
    }

    @Test
    public void aCourseThatFailedToLoadLoadsWhenTheLearnTabIsShownAgain() throws Exception {
        register("retry@zenradex.test");
        addJavaScriptCourse();
        app().getSettings().setServiceUrl("http://127.0.0.1:9/");
        activity.onBackPressed();
        awaitLearnText("Could not connect. Check your connection.");
        // From here on requests succeed again; the tab recovers only when it is shown anew.
        app().getSettings().setServiceUrl(server.getUrl());
        tap(learnView(), "Change");
        pick("Manage your courses");
        awaitScreen(ManageCoursesFragment.class, "JavaScript");
        activity.onBackPressed();
        awaitLearnText("JS Basics");
    }

    /** Adds the JavaScript course from the course list that the Learn tab's picker opens; the list stays shown. */
    private void addJavaScriptCourse() throws Exception {
        tap(openLearnTab().getView(), "Change");
        pick("Manage your courses");
        awaitScreen(ManageCoursesFragment.class, "JavaScript");
        tap(screen(), "Add");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app().getUserManager().getProfile().getSkills().size() == 2;
            }
        });
    }

    /** A new user who has added the Python course. */
    private void register(String email) throws Exception {
        final boolean[] registered = new boolean[1];
        app().getUserManager().register(email, "Newbie", "secret12", new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult result) {
                // The course is added from inside the register callback, so the request runs only
                // once the account exists; the flag is set only after both calls answer.
                app().getWebService().request(ServiceResult.class, "Profile/AddCourse", ParamMap.create().add("courseId", 1),
                        new Response.Listener<ServiceResult>() {
                            @Override
                            public void onResponse(ServiceResult response) {
                                registered[0] = true;
                            }
                        });
            }
        });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return registered[0];
            }
        });
        start(email, "secret12");
    }

    /**
     * The Learn tab's view, found again on each call, since the fragment can be replaced.
     */
    private View learnView() {
        return findFragment(CourseFragment.class).getView();
    }

    /**
     * Unlike awaitText, the root view is looked up on every poll, so a replaced CourseFragment is
     * still seen.
     */
    private void awaitLearnText(final String text) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                idle();
                return find(learnView(), text) != null;
            }
        });
    }

    /** Picks the course of the picker by name; gives the number of items. */
    private static int pick(String name) {
        ListView list = ((AlertDialog) dialog()).getListView();
        int position = 0;
        while (!name.equals(((CourseBase) list.getAdapter().getItem(position)).getName()))
            position++;
        // A fresh item view is made from the adapter, and the position also serves as the id,
        // which is what the dialog's click listener receives.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
        // The count is read after the click, so it is the size of the list as it was shown.
        return list.getAdapter().getCount();
    }

    @Test
    public void takeALessonWithTextAndQuizzes() throws Exception {
        start("ada@zenradex.test", "lovelace1");
        int xp = progress().getXp();
        openModule("Control Structures");
        tap(screen(), "if Statements");
        awaitScreen(TextFragment.class, "Try it yourself");
        // The lesson has three parts: a text page and two quizzes. The counter reads "1 / 3" on
        // the text.
        assertTrue(texts(screen()).toString(), texts(screen()).contains("1 / 3"));
        tap(screen(), "Continue");

        awaitScreen(QuizFragment.class, "Complete the code to print \"yes\" when x is positive.");
        // In this quiz the answer is built by tapping words in order. "while" then "print" is
        // wrong; after Retry, "if" then "print" is right.
        tap(screen(), "while");
        tap(screen(), "print");
        tap(screen(), "Check");
        assertNotNull(find(screen(), "Wrong answer"));
        tap(screen(), "Retry");
        tap(screen(), "if");
        tap(screen(), "print");
        tap(screen(), "Check");
        assertNotNull(find(screen(), "Correct!"));
        tap(screen(), "Continue");

        awaitScreen(QuizFragment.class, "Which keyword handles the remaining case?");
        check("else");
        tap(screen(), "Continue");
        awaitScreen(LessonsFragment.class, "while Loops");
        // The lesson is now the second one marked Completed in its module.
        assertEquals(2, Collections.frequency(texts(screen()), "Completed"));
        // Progress is pushed asynchronously, so the test polls until the server lists lesson 5.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return progress().getLessons().contains(5);
            }
        });
        // Lesson and quiz awards together add 13 XP; for example, 40 before the lesson gives 53
        // after.
        assertEquals(xp + 10 + 3, progress().getXp());
    }

    @Test
    public void textPageWithGlossaryHighlightedCodeAndItsSample() throws Exception {
        start("alan@zenradex.test", "enigma42");
        openModule("Functions");
        tap(screen(), "Lists");
        awaitScreen(TextFragment.class, "Try it yourself");
        final TextView[] term = new TextView[1];
        // The page's text may be set after the view appears, so the test polls until some TextView
        // holds a GlossarySpan.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                term[0] = (TextView) findView(screen(), GlossarySpan.class);
                return term[0] != null;
            }
        });
        GlossarySpan span = ((Spanned) term[0].getText()).getSpans(0, term[0].length(), GlossarySpan.class)[0];
        // The span's own click handler is called directly, with the TextView that holds it.
        span.onClick(term[0]);
        // The popup is taken as the latest PopupWindow recorded by the application's shadow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("An ordered, changeable collection of items: [1, 2, 3].", ((TextView) popup.getContentView()).getText().toString());
        popup.dismiss();
        TextView code = (TextView) screen().findViewById(R.id.code_block_text);
        assertTrue(((Spanned) code.getText()).getSpans(0, code.length(), ForegroundColorSpan.class).length > 0);

        tap(screen(), "Try it yourself");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The playground screen is recognised by its package name only.
                return activity.getCurrentFragment().getClass().getName().contains(".playground.");
            }
        });
    }

    @Test
    public void progressMadeOfflineIsPushedWithTheNext() throws Exception {
        register("offline@zenradex.test");
        openModule("Basic Concepts");
        tap(screen(), "Welcome to Python");
        awaitScreen(TextFragment.class, "Continue");
        tap(screen(), "Continue");
        awaitScreen(QuizFragment.class, "Which function shows text on the screen?");
        // From here the answer to this quiz cannot reach the server.
        app().getSettings().setServiceUrl("http://127.0.0.1:9/");
        check("print");
        tap(screen(), "Continue");
        awaitScreen(QuizFragment.class, "Fill in the blank to print \"Hi\".");
        app().getSettings().setServiceUrl(server.getUrl());
        // Before the pending answer is resent, the server holds only quiz 1.
        assertEquals(Arrays.asList(1), progress().getQuizzes());
        ((EditText) findView(screen(), EditText.class)).setText("print");
        tap(screen(), "Check");
        tap(screen(), "Continue");
        awaitScreen(LessonsFragment.class, "Completed");
        // Both the resent answer and the lesson completion arrive asynchronously, so the test
        // polls for both.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                ProgressResult pushed = progress();
                return pushed.getQuizzes().size() == 3 && !pushed.getLessons().isEmpty();
            }
        });
        assertEquals(Arrays.asList(1), progress().getLessons());
        // A new user earns the same 13 XP for one lesson as in takeALessonWithTextAndQuizzes.
        assertEquals(13, progress().getXp());
    }

    @Test
    public void typeInQuizAndTextImages() throws Exception {
        start("linus@zenradex.test", "penguin91");
        openModule("Basic Concepts");
        tap(screen(), "Simple Operations");
        awaitScreen(TextFragment.class, "Try it yourself");
        // The text's image loads asynchronously, so the test waits for a drawable.
        final ImageView image = (ImageView) screen().findViewById(R.id.text_version_image);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image.getDrawable() != null;
            }
        });
        activity.onBackPressed();
        awaitScreen(LessonsFragment.class, "Strings");
        tap(screen(), "Strings");
        awaitScreen(TextFragment.class, "Continue");
        tap(screen(), "Continue");
        awaitScreen(QuizFragment.class, "Check");
        // The same EditText is reused after Retry, so the field is kept on the screen and only its
        // text is changed.
        EditText input = (EditText) findView(screen(), EditText.class);
        input.setText("aabb");
        tap(screen(), "Check");
        assertNotNull(find(screen(), "Wrong answer"));
        tap(screen(), "Retry");
        input.setText("abab");
        tap(screen(), "Check");
        assertNotNull(find(screen(), "Correct!"));
    }

    @Test
    public void videoLessonSkipsToItsQuiz() throws Exception {
        start("alan@zenradex.test", "enigma42");
        openModule("Control Structures");
        tap(screen(), "while Loops");
        awaitScreen(VideoFragment.class, null);
        screen().findViewById(R.id.video_skip_button).performClick();
        awaitScreen(QuizFragment.class, "How many times does the loop run?\ni = 0\nwhile i < 3:\n    i += 1");
        check("3");
        assertNotNull(find(screen(), "Correct!"));
    }

    @Test
    public void shortcutCompletesTheModuleWithLevelUpAndBadges() throws Exception {
        start("linus@zenradex.test", "penguin91");
        View learn = openLearnTab().getView();
        // This user has two shortcut links; the first one is taken.
        assertEquals(2, Collections.frequency(texts(learn), "Take a shortcut"));
        tap(learn, "Take a shortcut");
        awaitScreen(QuizFragment.class, "Check");
        // One answer per question. A question with an EditText gets the whole string typed in; any
        // other gets each space-separated word tapped in order, so "if print" taps "if" and then
        // "print".
        String[] answers = {"False", "True", "if print", "else", "3", "4"};
        for (int i = 0; i < answers.length; i++) {
            EditText input = (EditText) findView(screen(), EditText.class);
            if (input != null)
                input.setText(answers[i]);
            else
                for (String answer : answers[i].split(" "))
                    tap(screen(), answer);
            tap(screen(), "Check");
            assertNotNull(find(screen(), "Correct!"));
            tap(screen(), "Continue");
            // No question follows the sixth. Before that, the counter shows the next question with
            // two mistakes left, because every answer is right: after i = 0 it reads "2 / 6 ·
            // mistakes left: 2".
            if (i < 5)
                awaitScreen(QuizFragment.class, (i + 2) + " / 6 · mistakes left: 2");
        }
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Shortcut passed"));
        press(DialogInterface.BUTTON_POSITIVE);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Passing the shortcut completes the module's lessons 4, 5 and 6 on the server.
                return progress().getLessons().containsAll(Arrays.asList(4, 5, 6));
            }
        });
        // The result dialogs appear one after another with delays, so six seconds are run before
        // they are collected.
        later(6);
        List<String> shown = new ArrayList<>();
        LevelProgressBar levelBar = null;
        // Every dialog shown in the test is read, not just the latest, because the completion and
        // level-up dialogs follow each other.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            shown.addAll(texts(dialog.getWindow().getDecorView()));
            if (dialog.findViewById(R.id.level_progress_bar) != null)
                levelBar = (LevelProgressBar) dialog.findViewById(R.id.level_progress_bar);
        }
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Module completed!", "Level up!")));
        assertEquals(2, levelBar.getLevel());
        assertEquals(2, app().getUserManager().getProfile().getLevel());

        final List<String> badges = new ArrayList<>();
        try {
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Toasts are read again on each poll, so clearing first keeps duplicates out
                    // and leaves the failure message with the last snapshot.
                    badges.clear();
                    for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
                        badges.addAll(texts(toast.getView()));
                    return badges.containsAll(Arrays.asList("Module Master", "First Steps"));
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError("badges shown: " + badges);
        }
        // module 2 is completed: only the shortcut of module 3, still locked, is left
        awaitScreen(HomeFragment.class, null);
        assertEquals(1, Collections.frequency(texts(openLearnTab().getView()), "Take a shortcut"));
    }

    @Test
    public void shortcutFailsAfterTooManyMistakes() throws Exception {
        register("newbie@zenradex.test");
        tap(openLearnTab().getView(), "Take a shortcut");
        awaitScreen(QuizFragment.class, "1 / 6 · mistakes left: 2");
        check("True");
        assertNotNull(find(screen(), "Wrong answer"));
        // In a shortcut a wrong answer moves on with Continue; there is no Retry.
        tap(screen(), "Continue");
        awaitScreen(QuizFragment.class, "2 / 6 · mistakes left: 1");
        ((EditText) findView(screen(), EditText.class)).setText("False");
        tap(screen(), "Check");
        tap(screen(), "Continue");
        awaitScreen(QuizFragment.class, "3 / 6 · mistakes left: 0");
        tap(screen(), "while");
        tap(screen(), "def");
        tap(screen(), "Check");
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Shortcut failed"));
        press(DialogInterface.BUTTON_POSITIVE);
        awaitScreen(HomeFragment.class, null);
        // A failed shortcut records no lessons.
        assertTrue(progress().getLessons().isEmpty());
    }

    @Test
    public void lessonCommentsPostReplyVoteEditDelete() throws Exception {
        start("ada@zenradex.test", "lovelace1");
        openModule("Basic Concepts");
        tap(screen(), "Welcome to Python");
        awaitScreen(TextFragment.class, "Comments (3)");
        tap(screen(), "Comments (3)");
        View comments = awaitComments("Is print a function or a statement?");

        View grace = row(comments, "Is print a function or a statement?");
        // The vote raises this comment's score to +2 at once, without waiting for the server.
        grace.findViewById(R.id.vote_up).performClick();
        assertNotNull(find(grace, "+2"));
        tap(grace, "Reply");
        // The reply is posted through the same input field that Reply focuses, and replies count
        // toward the server's total.
        post(comments, "It is a function in Python 3.", 4);
        // The floating button opens the input for a new top-level comment.
        comments.findViewById(R.id.fab).performClick();
        idle();
        post(comments, "Thanks for the lesson!", 5);

        menu(row(comments, "Thanks for the lesson!"), R.id.action_edit);
        // In edit mode the message sits in an EditText, which row finds through findEditing.
        View editor = row(comments, "Thanks for the lesson!");
        ((EditText) editor.findViewById(R.id.post_message)).setText("Thanks for this lesson!");
        tap(editor, "Save");
        menu(row(comments, "It is a function in Python 3."), R.id.action_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        awaitAnswers();
        assertEquals(4, commentCount());

        activity.onBackPressed();
        idle();
        // Going back, the lesson's button shows the new total.
        awaitText(screen(), "Comments (4)");
        tap(screen(), "Comments (4)");
        comments = awaitComments("Thanks for this lesson!");
        // The vote given earlier is still shown after the list is reloaded.
        assertNotNull(find(row(comments, "Is print a function or a statement?"), "+2"));

        // From here the delete cannot reach the server, so after a second the comment must still
        // be listed.
        app().getSettings().setServiceUrl("http://127.0.0.1:9/");
        menu(row(comments, "Thanks for this lesson!"), R.id.action_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        later(1);
        awaitComments("Thanks for this lesson!");
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void moreCommentsGoBelowTheRepliesShownAboveThem() throws Exception {
        start("ada@zenradex.test", "lovelace1");
        for (int n = 1; n <= 21; n++) // two pages of comments on a text
            call(LessonCommentResult.class, "Discussion/CreateLessonComment", ParamMap.create().add("quizId", 18).add("type", 1).add("message", "Note " + n));
        // Fetched in the same order the list uses, so indexes into this list match the rows on
        // screen.
        List<LessonComment> order = call(LessonCommentResult.class, "Discussion/GetLessonComments",
                ParamMap.create().add("quizId", 18).add("type", 0).add("count", 21).add("orderBy", 2)).getComments();
        call(LessonCommentResult.class, "Discussion/CreateLessonComment", ParamMap.create().add("quizId", 18).add("type", 1)
                .add("parentId", order.get(19).getId()).add("message", "A reply"));
        activity.navigate(LessonCommentFragment.forQuiz(18, 1));
        View comments = awaitComments(order.get(0).getMessage());
        RecyclerView list = (RecyclerView) comments.findViewById(R.id.recycler_view);
        list.scrollToPosition(19);
        awaitText(comments, order.get(19).getMessage());
        tap(row(comments, order.get(19).getMessage()), "1 reply");
        awaitText(comments, "A reply");
        list.scrollBy(0, 10000); // the next page comes
        awaitText(comments, order.get(20).getMessage());
        int parent = list.getChildAdapterPosition(row(comments, order.get(19).getMessage()));
        // With the parent at adapter position 19, the reply sits at 20, the replies' loader at 21,
        // and the next page's first note at 22.
        assertEquals(parent + 1, list.getChildAdapterPosition(row(comments, "A reply")));
        assertEquals(parent + 3, list.getChildAdapterPosition(row(comments, order.get(20).getMessage()))); // below the replies' loader
    }

    @Test
    public void aGuestIsAskedToLogInToComment() throws Exception {
        activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        activity.navigate(LessonCommentFragment.forQuiz(1, 1));
        View comments = awaitComments("Is print a function or a statement?");
        comments.findViewById(R.id.fab).performClick();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Log in to comment."));
        press(DialogInterface.BUTTON_POSITIVE);
        awaitScreen(LoginFragment.class, null);
    }

    @Test
    public void rateOnADeviceWithoutAppStore() throws Exception {
        activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // With checkActivities on, Robolectric throws when no activity can handle a started
        // intent, as on a device without an app store, so the app shows its toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        app().getExperience().showRatePopup();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("No app store was found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginPromptStillAnswersAfterTheScreenIsRecreated() throws Exception {
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        app().getExperience().showLoginPopup();
        idle();
        // The field must point at the new instance, because awaitScreen reads the current fragment
        // from it.
        activity = controller.recreate().get();
        press(DialogInterface.BUTTON_POSITIVE);
        awaitScreen(LoginFragment.class, null);
    }

    /**
     * Waits until a LessonCommentFragment with a view shows the text, running the looper on each
     * poll, and returns that view.
     */
    private View awaitComments(final String text) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                idle();
                LessonCommentFragment f = findFragment(LessonCommentFragment.class);
                return f != null && find(f.getView(), text) != null;
            }
        });
        return findFragment(LessonCommentFragment.class).getView();
    }

    /** The list row showing the text. */
    private static View row(View comments, String text) {
        View view = find(comments, text);
        if (view == null)
            view = findEditing(comments, text);
        while (!(view.getParent() instanceof RecyclerView))
            view = (View) view.getParent();
        return view;
    }

    /**
     * Unlike find, this ignores visibility and matches EditTexts only.
     */
    private static View findEditing(View view, String text) {
        if (view instanceof EditText && text.equals(((EditText) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findEditing(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Posting is done only once the message is shown and the server's total reaches the expected
     * count, so the next step sees a settled list.
     */
    private void post(View comments, String message, final int expectedCount) throws Exception {
        ((EditText) comments.findViewById(R.id.input_post)).setText(message);
        comments.findViewById(R.id.post_button).performClick();
        awaitText(comments, message);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return commentCount() == expectedCount;
            }
        });
        idle();
    }

    /**
     * Opens the row's menu button, then calls the popup's item listener directly with the item of
     * that id.
     */
    private static void menu(View row, int itemId) {
        row.findViewById(R.id.menu_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        idle();
    }

    /**
     * Asks the server for the comment count of quiz 1, type 1, the thread the comment tests use,
     * and waits for the answer.
     */
    private int commentCount() throws Exception {
        final LessonManager.CountResult[] result = new LessonManager.CountResult[1];
        app().getWebService().request(LessonManager.CountResult.class, "Discussion/GetLessonCommentCount",
                ParamMap.create().add("quizId", 1).add("type", 1), new Response.Listener<LessonManager.CountResult>() {
                    @Override
                    public void onResponse(LessonManager.CountResult response) {
                        result[0] = response;
                    }
                });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        return result[0].getCount();
    }

    /** The first view of the type, or the first text view whose text holds a span of the type. */
    private static View findView(View view, Class<?> type) {
        if (type.isInstance(view) || view instanceof TextView && ((TextView) view).getText() instanceof Spanned
                && ((Spanned) ((TextView) view).getText()).getSpans(0, ((TextView) view).length(), type).length > 0)
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
