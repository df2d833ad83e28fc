/*
 * Drives the contest screens of ProfileActivity under Robolectric against a local server that is
 * restarted for every test. Each test logs in through the user manager, builds the activity, opens
 * the Play tab and then taps feed rows, search results, contest buttons and dialogs by their
 * visible text. The helpers share the activity field and the done flag: login, register and
 * updateCourses set done from their listeners and awaitDone polls it, so done is cleared before
 * every such call. Moves by other players go through call, a raw HTTP request to the server, so
 * the app meets changes it did not make itself. openPlay, or an explicit activity build, must come
 * before any helper that reads activity.
 */
package com.zenradex.app;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.zenradex.ServerTest;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.fragments.challenge.FacebookFriendsSearchFragment;
import com.zenradex.app.fragments.challenge.FriendsSearchFragment;
import com.zenradex.app.fragments.challenge.PlayFragment;
import com.zenradex.app.fragments.challenge.ResultFragment;
import com.zenradex.app.fragments.profile.HomeFragment;
import com.zenradex.app.fragments.profile.OnboardingFragment;
import com.zenradex.core.CourseManager;
import com.zenradex.core.ImageManager;
import com.zenradex.core.web.AuthenticationResult;
import com.zenradex.core.web.GetFeedResult;
import com.zenradex.server.ZenradexServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * An 800dp tall screen lets more feed and list rows be laid out; find only sees views that are
 * shown, so a row that was never laid out would count as absent.
 */
@Config(qualifiers = "h800dp")
public class ChallengeTest extends ServerTest {
    /**
     * The activity under test, set by openPlay or by the link tests; playTab, page, awaitResult
     * and badge all read it.
     */
    private ProfileActivity activity;
    /**
     * Set from listener callbacks and polled by awaitDone; it is reset before each call, because a
     * true left by an earlier call would end the next wait at once.
     */
    private boolean done;

    @Before
    public void freshServer() throws Exception {
        // every test starts from the seed: contests change as they are played
        server.stop();
        server = ZenradexServer.start(0);
        // The restarted server has its own URL, so the app settings are pointed at it; otherwise
        // requests would still go to the stopped instance.
        app().getSettings().setServiceUrl(server.getUrl());
    }

    @Test
    public void playTabShowsTheFeedBySectionsAndClearsFinishedResults() throws Exception {
        View play = openPlay("ada@zenradex.test", "lovelace1");
        // Each text is awaited on its own, so this checks that every section and label appears,
        // not the order they appear in.
        for (String text : new String[]{"Invitations", "Grace Hopper challenged you", "Ongoing", "Linus Coder",
                "Your turn", "+20 XP", "Completed", "Alan Turing", "Won"})
            awaitShown(play, text);

        // Clearing drops the finished contests; the server feed then holds the two that remain
        // (one invitation, one ongoing), so the clear reached the server and is not only a local
        // hide.
        tap(play, "Clear");
        awaitGone(play, "Completed");
        assertNull(find(play, "Alan Turing"));
        assertEquals(2, feed().getFeed().size());
    }

    @Test
    public void playTabBadgeCountsContestsChangedSinceTheLastVisit() throws Exception {
        openPlay("ada@zenradex.test", "lovelace1");
        // The first visit marks the feed as seen, so no badge is shown yet.
        assertNull(badge());

        // Logs in as another seeded player over raw HTTP and cuts the token out of the JSON reply:
        // the text between the accessToken key and the next quote.
        String alan = call(null, "Login", "{\"email\":\"alan@zenradex.test\",\"password\":\"enigma42\"}").split("\"accessToken\":\"")[1].split("\"")[0];
        // The new invitation is created behind the app's back, so only a fresh look at the feed
        // can reveal it.
        call(alan, "Challenge/CreateContest", "{\"opponentId\":1,\"courseId\":1}");

        // Null credentials skip the login, so the session from the first openPlay is kept and only
        // a new activity is built.
        View play = openPlay(null, null);
        awaitShown(play, "Alan Turing challenged you");
        // Exactly one contest changed since the last visit, so the badge reads 1; opening it and
        // coming back to the tab clears the badge.
        assertEquals("1", badge());
        tap(play, "Alan Turing challenged you");
        awaitResult("Invited");
        activity.onBackPressed();
        awaitShown(playTab(), "Alan Turing challenged you");
        assertNull(badge());
    }

    @Test
    public void newPlayerWithoutContestsIsOfferedAChallenge() throws Exception {
        done = false;
        // A fresh account has no contests, so the Play tab offers a button to start one instead of
        // a feed.
        app().getUserManager().register("newbie@zenradex.test", "Newbie", "secret12", new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult result) {
                done = true;
            }
        });
        awaitDone();
        // The course list is loaded so that the course picker opened by the button has entries.
        updateCourses();
        View play = openPlay(null, null);
        tap(play, "Challenge a player");
        assertNotNull(find(dialog(), "Choose your weapon"));
    }

    @Test
    public void challengeAPlayerFoundByName() throws Exception {
        pickOpponentCourse(openPlay("ada@zenradex.test", "lovelace1"));
        View search = page(FriendsSearchFragment.class);
        awaitShown(search, "Linus Coder");
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("grace", true);
        awaitGone(search, "Linus Coder");
        assertNull(find(search, "Alan Turing"));

        tap(search, "Grace Hopper");
        // Tapping a search result creates the contest, and the contest screen opens on the
        // player's turn.
        View contest = awaitResult("Your turn");
        assertEquals("Grace Hopper", text(contest, R.id.contest_opponent_name));
        assertTrue(contest.findViewById(R.id.contest_play_button).isShown());
    }

    @Test
    public void aPlayerFoundAfterAnotherKeepsHisOwnAvatar() throws Exception {
        View play = openPlay("ada@zenradex.test", "lovelace1");
        // The image manager's private request queue is stopped so avatar downloads stall and
        // arrive only after the list has changed.
        RequestQueue images = ReflectionHelpers.getField(app().getImageManager(), "queue");
        images.stop(); // avatars come late meanwhile, Grace's too (the Play tab had it)
        // Dropping this cached bitmap forces the searched player's avatar to be downloaded again
        // while the queue is stopped.
        ReflectionHelpers.<LruCache<String, Bitmap>>getField(app().getImageManager(), "memoryCache").remove("avatar_3");
        pickOpponentCourse(play);
        View search = page(FriendsSearchFragment.class);
        awaitShown(search, "Linus Coder");
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("grace", true);
        awaitShown(search, "Grace Hopper"); // the list shown again
        awaitGone(search, "Linus Coder"); // and laid out with the one found
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("linus", true);
        awaitShown(search, "Linus Coder");
        images.start();
        // With the queue restarted, the late avatar answers come in now, after the row already
        // shows the other player.
        awaitAnswers();
        final Bitmap[] grace = new Bitmap[1];
        // The bitmap is now cached, so the listener runs before getAvatar returns and grace[0] is
        // filled for the assertion that follows.
        app().getImageManager().getAvatar(3, null, new ImageManager.Listener() {
            @Override
            public void onResult(Bitmap bitmap) {
                grace[0] = bitmap;
            }
        });
        assertNotNull(grace[0]);
        // find returns the name label; two parents up is the row that holds the avatar image.
        Drawable avatar = ((ImageView) ((View) find(search, "Linus Coder").getParent().getParent()).findViewById(R.id.friend_avatar)).getDrawable();
        // The late avatar must not land on a reused row that now shows someone else.
        assertFalse(avatar instanceof BitmapDrawable && ((BitmapDrawable) avatar).getBitmap() == grace[0]);
    }

    @Test
    public void challengeARandomPlayerAndAFacebookFriend() throws Exception {
        pickOpponentCourse(openPlay("ada@zenradex.test", "lovelace1"));
        tap(page(FriendsSearchFragment.class), "Random player");
        String opponent = text(awaitResult("Your turn"), R.id.contest_opponent_name);
        // The random pick may be any of the three other seeded players, so the name is matched
        // against all of them.
        assertTrue(opponent, opponent.matches("Alan Turing|Grace Hopper|Linus Coder"));

        // Back leads from the contest to the opponent picker, where the second page lists social
        // friends.
        activity.onBackPressed();
        activity.setTab(1);
        View facebook = page(FacebookFriendsSearchFragment.class);
        awaitShown(facebook, "Grace Hopper");
        // Only players linked as social friends are listed, so a player who is not linked stays
        // out.
        assertNull(find(facebook, "Alan Turing"));
        tap(facebook, "Grace Hopper");
        assertEquals("Grace Hopper", text(awaitResult("Your turn"), R.id.contest_opponent_name));
    }

    @Test
    public void facebookFriendsOfAPlayerWithoutFacebookOfferTheLogin() throws Exception {
        // This seeded player has no linked social account, so the friends page shows the login
        // button instead of a list.
        pickOpponentCourse(openPlay("alan@zenradex.test", "enigma42"));
        activity.setTab(1);
        View facebook = page(FacebookFriendsSearchFragment.class);
        awaitShown(facebook, "Continue with Facebook");
        tap(facebook, "Continue with Facebook"); // the stand-in cancels
        idle();
        // The login flow ends without an account here, so after the looper runs the button is
        // still offered.
        assertNotNull(find(facebook, "Continue with Facebook"));
    }

    @Test
    public void playAContestRoundByRoundAgainstTheOpponentsScore() throws Exception {
        tap(openPlay("ada@zenradex.test", "lovelace1"), "Linus Coder");
        View contest = awaitResult("Your turn");
        // Starting to play shows the first of five questions.
        contest.findViewById(R.id.contest_play_button).performClick();
        assertEquals("1 / 5", text(contest, R.id.contest_question_progress));
        View check = contest.findViewById(R.id.contest_check_button);
        // Check stays disabled until an answer is given.
        assertFalse(check.isEnabled());

        ((EditText) findType(contest, EditText.class)).setText("print");
        check.performClick();
        assertEquals("Correct!", text(contest, R.id.contest_quiz_result));
        // A second press on Check after the verdict moves to the next question.
        check.performClick();
        assertEquals("2 / 5", text(contest, R.id.contest_question_progress));
        // Taps the answer option whose label is a minus sign, which is judged wrong.
        tap(contest, "-");
        check.performClick();
        assertEquals("Wrong answer", text(contest, R.id.contest_quiz_result));

        activity.onBackPressed();
        // Back during play asks whether to finish; finishing sends the answers given so far.
        tap(dialog(), "Finish");
        awaitResult("Lost");
        // One correct answer scores 1 against the opponent's 2, so the contest shows as lost.
        assertEquals("1", text(contest, R.id.contest_player_score));
        assertEquals("2", text(contest, R.id.contest_opponent_score));
        assertEquals("+2 XP", text(contest, R.id.contest_info));
    }

    @Test
    public void answersOfAFinishThatFailedAreSentAgain() throws Exception {
        tap(openPlay("ada@zenradex.test", "lovelace1"), "Linus Coder");
        View contest = awaitResult("Your turn");
        contest.findViewById(R.id.contest_play_button).performClick();
        ((EditText) findType(contest, EditText.class)).setText("print");
        contest.findViewById(R.id.contest_check_button).performClick();
        assertEquals("Correct!", text(contest, R.id.contest_quiz_result));

        // Points the app at an address that does not answer, so the finish request fails.
        app().getSettings().setServiceUrl("http://127.0.0.1:9/"); // offline
        activity.onBackPressed();
        tap(dialog(), "Finish");
        tap(dialog(), "OK"); // no connection
        // After the error the play layout is still shown, so the given answers are kept for
        // another try.
        assertTrue(contest.findViewById(R.id.contest_play_layout).isShown());

        app().getSettings().setServiceUrl(server.getUrl());
        activity.onBackPressed();
        tap(dialog(), "Finish");
        awaitResult("Lost");
        // The answer from before the failure is counted in the retried finish, giving a score of
        // 1.
        assertEquals("1", text(contest, R.id.contest_player_score));
    }

    @Test
    public void notificationLinkOpensAnInvitationToAccept() throws Exception {
        login("ada@zenradex.test", "lovelace1");
        // The action and actionId extras stand for an opened notification; the activity goes
        // straight to that contest instead of the home screen.
        activity = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("action", "LoadContest").putExtra("actionId", "2")).setup().get();
        View contest = awaitResult("Invited");
        assertEquals("Grace Hopper", text(contest, R.id.contest_opponent_name));
        assertEquals("4", text(contest, R.id.contest_opponent_score));
        // An invitation shows accept and decline buttons; accepting turns it into the player's
        // turn.
        assertTrue(contest.findViewById(R.id.contest_decline_button).isShown());

        contest.findViewById(R.id.contest_accept_button).performClick();
        awaitResult("Your turn");
        assertTrue(contest.findViewById(R.id.contest_play_button).isShown());
    }

    @Test
    public void contestLinkOpenedByAGuestAsksToLogInThenShowsTheContest() throws Exception {
        activity = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("action", "LoadContest").putExtra("actionId", "2")).setup().get();
        View prompt = dialog();
        awaitShown(prompt, "Log in to challenge other players.");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        View login = activity.getCurrentFragment().getView();
        ((EditText) login.findViewById(R.id.input_email)).setText("ada@zenradex.test");
        ((EditText) login.findViewById(R.id.input_password)).setText("lovelace1");
        login.findViewById(R.id.login_button).performClick();
        // After logging in, the contest from the link is shown without opening it again.
        assertEquals("Grace Hopper", text(awaitResult("Invited"), R.id.contest_opponent_name));
    }

    @Test
    public void declinedInvitationEndsTheContestForBoth() throws Exception {
        tap(openPlay("ada@zenradex.test", "lovelace1"), "Grace Hopper challenged you");
        View contest = awaitResult("Invited");
        contest.findViewById(R.id.contest_decline_button).performClick();
        awaitResult("Declined");
        assertFalse(contest.findViewById(R.id.contest_play_button).isShown());
        // The server feed reflects the decline too: the first contest's opponent status is read
        // back from it.
        assertEquals(6, feed().getFeed().get(0).getOpponent().getStatus());
    }

    @Test
    public void opponentsCardShowsContestStatsAndChallengesAgain() throws Exception {
        tap(openPlay("ada@zenradex.test", "lovelace1"), "Alan Turing");
        // Tapping the opponent's avatar on a finished contest opens a card with the stats between
        // the two players.
        awaitResult("Won").findViewById(R.id.contest_opponent_avatar).performClick();
        final View card = dialog();
        awaitShown(card, "1 lost");
        assertNotNull(find(card, "Alan Turing"));
        assertNotNull(find(card, "0 won"));
        assertNotNull(find(card, "Python"));

        // The card's Challenge button starts a new contest with the same opponent.
        tap(card, "Challenge");
        assertEquals("Alan Turing", text(awaitResult("Your turn"), R.id.contest_opponent_name));
    }

    @Test
    public void guestIsAskedToLogInOnThePlayTab() throws Exception {
        // Courses are loaded so that the onboarding screen has data to show.
        updateCourses();
        activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getCurrentFragment() instanceof OnboardingFragment;
            }
        });
        // a guest never gets past the onboarding in this build: the Play screen is opened straight
        activity.navigate(new PlayFragment());
        idle();
        View play = activity.getCurrentFragment().getView();
        awaitShown(play, "Log in to challenge other players.");
        // The guest's login button on the Play screen leads to the login fragment.
        play.findViewById(R.id.login_please_button).performClick();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof LoginFragment);
    }

    // ------------------------------------------------------------------ helpers

    private void login(String email, String password) throws Exception {
        // Cleared first so awaitDone waits for this login and not for an earlier callback.
        done = false;
        app().getUserManager().login(email, password, new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult result) {
                done = true;
            }
        });
        awaitDone();
        // The courses are loaded for the logged-in account before any activity is built, so course
        // pickers have entries.
        updateCourses();
    }

    private void updateCourses() throws Exception {
        done = false;
        // Success and failure both set done, so the wait ends either way and a failed update is
        // not reported here.
        app().getCourseManager().updateCourses(new CourseManager.RequestListener() {
            @Override
            public void onSuccess() {
                done = true;
            }

            @Override
            public void onFailure() {
                done = true;
            }
        });
        awaitDone();
    }

    private void awaitDone() throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done;
            }
        });
    }

    /** Logs in (unless email is null), starts the app and opens the Play tab once its feed is there. */
    private View openPlay(String email, String password) throws Exception {
        if (email != null)
            login(email, password);
        activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The app lands on the home screen first; the tabs exist only once it is current.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getCurrentFragment() instanceof HomeFragment;
            }
        });
        final View play = playTab();
        // The feed counts as ready once the list has at least one row, or, for a guest, once the
        // login button shows.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ViewGroup) play.findViewById(R.id.recycler_view)).getChildCount() > 0
                        || play.findViewById(R.id.login_please_button).isShown();
            }
        });
        return play;
    }

    private View playTab() {
        // Runs pending main-looper work, such as fragment transactions, before switching tabs.
        idle();
        // Tab index 1 is the Play tab; badge reads the same index.
        activity.setTab(1);
        return page(PlayFragment.class);
    }

    private void pickOpponentCourse(View play) throws Exception {
        // The floating button opens the course picker dialog.
        play.findViewById(R.id.fab).performClick();
        idle();
        assertNotNull(find(dialog(), "Choose your weapon"));
        ListView courses = (ListView) findType(dialog(), ListView.class);
        // Picks the first course in the list; the opponent picker opens once the looper runs.
        courses.performItemClick(courses.getChildAt(0), 0, 0);
        idle();
    }

    /** The view of the current pager's page of that class. */
    private View page(Class<? extends Fragment> type) {
        // Runs pending fragment work first; the search is a single pass over the current
        // fragment's child fragments, and a missing page fails at once with its class name.
        idle();
        for (Fragment fragment : activity.getCurrentFragment().getChildFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return fragment.getView();
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** Waits for the contest screen to show that status, and returns its view. */
    private View awaitResult(final String status) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment fragment = activity.getCurrentFragment();
                // the status is preset from the feed: the contest is loaded once its content shows
                return fragment instanceof ResultFragment && fragment.getView() != null
                        && fragment.getView().findViewById(R.id.contest_content).isShown()
                        && status.equals(text(fragment.getView(), R.id.contest_status));
            }
        });
        return activity.getCurrentFragment().getView();
    }

    private GetFeedResult feed() throws Exception {
        // The feed as the server returns it, read without the app's views.
        return call(GetFeedResult.class, "Challenge/GetContestFeed", null);
    }

    /** Another player's phone: a plain call to the server. */
    private static String call(String token, String action, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + action).openConnection();
        // Enabling output turns the request into a POST whose body is the JSON below.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // Without a token the request is anonymous, as the login request is.
        if (token != null)
            connection.setRequestProperty("Authorization", token);
        OutputStream out = connection.getOutputStream();
        // json must not be null; every caller in this class passes a body.
        out.write(json.getBytes("UTF-8"));
        out.close();
        InputStream in = connection.getInputStream();
        // The \A delimiter makes Scanner return the whole stream as one token.
        String reply = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        // A reply carrying an error field fails the test, with the reply itself as the message.
        assertFalse(reply, reply.contains("\"error\""));
        return reply;
    }

    /** The Play tab's badge, null when hidden. */
    private String badge() {
        idle();
        // The tab layout's first child is the strip that holds one view per tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tab_layout)).getChildAt(0);
        // Child 1 is the Play tab, the same index that playTab selects.
        TextView badge = (TextView) tabs.getChildAt(1).findViewById(R.id.tab_badge);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }

    private static View dialog() throws Exception {
        // Waits until the latest dialog exists and is showing; an earlier dialog that is still
        // open would also satisfy this.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing();
            }
        });
        // The decor view lets find and tap search the dialog's content like any other view tree.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given text; subtrees that are
     * not shown are skipped, so hidden text counts as absent.
     */
    private static View find(View view, String text) {
        if (!view.isShown())
            return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Unlike find, this returns views even when they are hidden.
     */
    private static View findType(View view, Class<? extends View> type) {
        if (type.isInstance(view))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findType(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Taps the text's view or its nearest clickable parent, as a finger does. */
    private static void tap(View root, String text) throws Exception {
        awaitShown(root, text);
        View view = find(root, text);
        // Rows often take the click on the row layout rather than on the label, so the label's
        // parents are climbed until one is clickable.
        while (!view.isClickable())
            view = (View) view.getParent();
        view.performClick();
        // Runs the work the click posted, such as opening a screen, before the caller goes on.
        idle();
    }

    private static void awaitShown(final View root, final String text) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(root, text) != null;
            }
        });
    }

    private static void awaitGone(final View root, final String text) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(root, text) == null;
            }
        });
    }

    private static void idle() {
        // Runs every task queued on the main looper that is due now.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
