/*
 * Drives the discussion screens, question lists, threads and posting, and the lesson and challenge
 * forums of ProfileActivity against a local server restarted for each test. A test signs in and
 * waits for the user components, then opens the Discuss tab or a deep-link intent and finds
 * resumed fragments anywhere in the fragment tree by polling. Lists are checked by collecting the
 * texts of one view id across the whole tree and waiting until they equal the expected list; when
 * the wait fails, assertEquals repeats the comparison so the failure shows both lists. Popup menus
 * and dialogs are driven through Robolectric shadows, and several tests switch the service URL to
 * an address that does not answer partway through to check failure paths.
 */
package com.zenradex.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.SearchView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenradex.ServerTest;
import com.zenradex.app.fragments.discussion.DiscussionFragment;
import com.zenradex.app.fragments.discussion.DiscussionPostFragment;
import com.zenradex.app.fragments.discussion.DiscussionThreadFragment;
import com.zenradex.app.views.TagAutoCompleteView;
import com.zenradex.server.ZenradexServer;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceResult;
import com.zenradex.app.fragments.ForumFragment;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.fragments.WritePostFragment;
import com.zenradex.app.fragments.profile.HomeFragment;
import com.zenradex.app.fragments.profile.OnboardingFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "w360dp-h1000dp") // a tall phone: whole threads fit on the screen
public class DiscussionTest extends ServerTest {

    /**
     * Set only when the user components finish initializing; onError leaves it false, so the wait
     * in signIn then fails.
     */
    private boolean signedIn;

    @Before
    public void freshServerData() throws Exception {
        server.stop();
        server = ZenradexServer.start(0);
        // The app is pointed at the restarted server, whose URL is new.
        app().getSettings().setServiceUrl(server.getUrl());
    }

    private void signIn(String email, String password) throws Exception {
        signedIn = false;
        app().getUserManager().login(email, password, new com.android.volley.Response.Listener<com.zenradex.core.web.AuthenticationResult>() {
            @Override
            public void onResponse(com.zenradex.core.web.AuthenticationResult result) {
                // The login must succeed before the user components can be initialized.
                assertTrue(result.isSuccessful());
                // Login alone is not enough for the screens tested here; the wait ends only when
                // initialization reports success.
                app().initializeUserComponents(new App.InitializationListener() {
                    @Override
                    public void onSuccess() {
                        signedIn = true;
                    }

                    @Override
                    public void onError() {
                    }
                });
            }
        });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return signedIn;
            }
        });
    }

    /**
     * Fragments are added asynchronously, so the tree is searched again on every poll until a
     * match turns up; the first match in depth-first order from the top-level fragments is
     * returned.
     */
    private static <T extends Fragment> T find(final ProfileActivity activity, final Class<T> type) throws Exception {
        final List<T> found = new ArrayList<>();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // found is only filled once a match exists, so the list is empty on every poll
                // before that and no duplicates pile up.
                collect(activity.getSupportFragmentManager().getFragments(), type, found);
                return !found.isEmpty();
            }
        });
        return found.get(0);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> void collect(List<Fragment> fragments, Class<T> type, List<T> found) {
        if (fragments == null)
            return;
        for (Fragment f : fragments) {
            // Null entries and fragments that are not added are skipped.
            if (f == null || !f.isAdded())
                continue;
            // Only resumed fragments with a view count, so a screen that is still being torn down
            // or built is not returned.
            if (type.isInstance(f) && f.isResumed() && f.getView() != null)
                found.add((T) f);
            collect(f.getChildFragmentManager().getFragments(), type, found);
        }
    }

    /**
     * Gathers the text of every TextView with that id, in tree order and hidden ones included; the
     * order is what the list comparisons below check.
     */
    private static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        collectTexts(root, id, out);
        return out;
    }

    private static void collectTexts(View view, int id, List<String> out) {
        if (view.getId() == id && view instanceof TextView)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++)
                collectTexts(((ViewGroup) view).getChildAt(n), id, out);
    }

    /** The window shown and focused, as on a phone (drop-downs show only then). */
    private static ProfileActivity show(ActivityController<ProfileActivity> controller) {
        // The window's view root is a hidden class, so its methods are called by reflection.
        Object root = controller.get().getWindow().getDecorView().getViewRootImpl();
        ReflectionHelpers.callInstanceMethod(root, "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // Autocomplete popups show only in a focused window, which Robolectric does not grant by
        // itself.
        ReflectionHelpers.callInstanceMethod(root, "windowFocusChanged", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        return controller.get();
    }

    private ProfileActivity openDiscuss() throws Exception {
        ProfileActivity activity = show(Robolectric.buildActivity(ProfileActivity.class).setup());
        // The tab strip exists only after the home screen has come up.
        find(activity, HomeFragment.class);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(3).performClick();
        return activity;
    }

    @Test
    public void browseSearchAndFilterQuestions() throws Exception {
        signIn("ada@zenradex.test", "lovelace1");
        ProfileActivity activity = openDiscuss();
        final DiscussionFragment discussion = find(activity, DiscussionFragment.class);
        awaitTitles(discussion, "How do I read input from the user?", "What is the difference between a list and a tuple?",
                "Why does 10 / 4 give 2.5 and not 2?");

        final SearchView search = (SearchView) discussion.getView().findViewById(R.id.search_view);
        final SearchView.SearchAutoComplete input = (SearchView.SearchAutoComplete) search.findViewById(R.id.search_src_text);
        input.requestFocus();
        // Suggestions are offered for the last word being typed, here the partial second word.
        input.setText("python li");
        input.setSelection(input.length());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return input.isPopupShowing() && search.getSuggestionsAdapter().getCount() == 1;
            }
        });
        // The suggestion cursor holds the suggested text in column 1; one suggestion completes the
        // partial word.
        assertEquals("lists", ((Cursor) search.getSuggestionsAdapter().getItem(0)).getString(1));
        // Picking the suggestion replaces only the partial last word, so the query keeps the first
        // word.
        input.getOnItemClickListener().onItemClick(null, null, 0, 0); // taps the suggestion
        assertEquals("python lists", search.getQuery().toString());
        // Submitting the completed query narrows the list to the one matching question.
        search.setQuery(search.getQuery(), true);
        awaitTitles(discussion, "What is the difference between a list and a tuple?");
        // Clearing the query brings back all three seeded questions.
        search.setQuery("", false);
        awaitTitles(discussion, "How do I read input from the user?", "What is the difference between a list and a tuple?",
                "Why does 10 / 4 give 2.5 and not 2?");

        ((Spinner) discussion.getView().findViewById(R.id.filter_spinner)).setSelection(2);
        // Spinner positions 2 and 3 are two filters that each leave a different single question.
        awaitTitles(discussion, "How do I read input from the user?");
        ((Spinner) discussion.getView().findViewById(R.id.filter_spinner)).setSelection(3);
        awaitTitles(discussion, "What is the difference between a list and a tuple?");
    }

    @Test
    public void askAndEditAQuestion() throws Exception {
        signIn("alan@zenradex.test", "enigma42");
        ProfileActivity activity = openDiscuss();
        DiscussionFragment discussion = find(activity, DiscussionFragment.class);
        ((SearchView) discussion.getView().findViewById(R.id.search_view)).setQuery("python", true);
        discussion.getView().findViewById(R.id.fab).performClick();

        DiscussionPostFragment ask = find(activity, DiscussionPostFragment.class);
        final TagAutoCompleteView tags = (TagAutoCompleteView) ask.getView().findViewById(R.id.input_tags);
        assertEquals("python", tags.getText().toString());
        awaitAnswers(); // the suggestions for the preset tag are in before typing
        tags.requestFocus();
        tags.setSelection(tags.length());
        // Appending a partial word after the preset tag shows suggestions for that word.
        tags.append(" tu");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tags.isPopupShowing() && "tuples".equals(tags.getAdapter().getItem(0));
            }
        });
        // The tags are replaced outright before posting, so the suggestion is only checked, not
        // used.
        tags.setText("python loops");
        ((TextView) ask.getView().findViewById(R.id.input_title)).setText("How do I stop a loop early?");
        ((TextView) ask.getView().findViewById(R.id.input_post)).setText("My while loop runs forever.");
        ask.getView().findViewById(R.id.write_page_post_btn).performClick();

        DiscussionThreadFragment thread = find(activity, DiscussionThreadFragment.class);
        awaitTitles(thread, "How do I stop a loop early?");
        // Both tags appear as chips in the posted thread.
        assertTrue(texts(thread.getView(), R.id.name).containsAll(Arrays.asList("python", "loops")));
        activity.onBackPressed();
        discussion = find(activity, DiscussionFragment.class);
        // The new question comes first in the list, ahead of the three seeded ones.
        awaitTitles(discussion, "How do I stop a loop early?", "How do I read input from the user?",
                "What is the difference between a list and a tuple?", "Why does 10 / 4 give 2.5 and not 2?");

        // Row 0 is the question just posted.
        row(discussion, 0).performClick();
        thread = find(activity, DiscussionThreadFragment.class);
        awaitTitles(thread, "How do I stop a loop early?");
        thread.getView().findViewById(R.id.btn_more).performClick();
        // The more button opens a popup menu; its edit entry opens the question form again, filled
        // in.
        clickMenu(R.id.action_edit);
        DiscussionPostFragment edit = find(activity, DiscussionPostFragment.class);
        TextView title = (TextView) edit.getView().findViewById(R.id.input_title);
        assertEquals("How do I stop a loop early?", title.getText().toString());
        title.setText("How do I leave a loop early?");
        edit.getView().findViewById(R.id.write_page_post_btn).performClick();
        thread = find(activity, DiscussionThreadFragment.class);
        awaitTitles(thread, "How do I leave a loop early?");

        thread.getView().findViewById(R.id.btn_more).performClick();
        clickMenu(R.id.action_delete);
        // Deleting asks for confirmation first; after the positive button the list is back to the
        // three seeded questions.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        awaitTitles(find(activity, DiscussionFragment.class), "How do I read input from the user?",
                "What is the difference between a list and a tuple?", "Why does 10 / 4 give 2.5 and not 2?");
    }

    private static View row(Fragment fragment, int position) throws Exception {
        return row(fragment, R.id.recycler_view, position);
    }

    /**
     * Waits until the list has bound a view holder at that adapter position; a position with no
     * row keeps the wait going until it fails.
     */
    private static View row(Fragment fragment, int listId, final int position) throws Exception {
        final RecyclerView list = (RecyclerView) fragment.getView().findViewById(listId);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.findViewHolderForAdapterPosition(position) != null;
            }
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private DiscussionThreadFragment openListAndTupleThread(ProfileActivity activity) throws Exception {
        DiscussionFragment discussion = find(activity, DiscussionFragment.class);
        awaitTitles(discussion, "How do I read input from the user?", "What is the difference between a list and a tuple?",
                "Why does 10 / 4 give 2.5 and not 2?");
        // Row 1 is the second of the three questions in the list's default order.
        row(discussion, 1).performClick();
        DiscussionThreadFragment thread = find(activity, DiscussionThreadFragment.class);
        // The first message is the question's body and the second is its single seeded answer.
        awaitMessages(thread, "Both hold several items. When should I use which?",
                "Lists can be changed after creation, tuples cannot. Use tuples for fixed records like coordinates.");
        return thread;
    }

    @Test
    public void answerVoteFollowEditAndDeleteInAThread() throws Exception {
        signIn("linus@zenradex.test", "penguin91");
        ProfileActivity activity = openDiscuss();
        final DiscussionThreadFragment thread = openListAndTupleThread(activity);

        row(thread, 0).findViewById(R.id.vote_up).performClick();
        // The seeded question stands at +1, so one up vote shows +2.
        assertEquals("+2", ((TextView) row(thread, 0).findViewById(R.id.vote_number)).getText().toString());
        row(thread, 0).findViewById(R.id.post_following_star).performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(thread.getActivity().getWindow().getDecorView(), R.id.snackbar_text).contains("You will be notified about new answers.");
            }
        });
        // A second press on the star undoes the follow.
        row(thread, 0).findViewById(R.id.post_following_star).performClick();

        thread.getView().findViewById(R.id.fab).performClick();
        ((TextView) thread.getView().findViewById(R.id.input_post)).setText("A tuple can also be a dictionary key.");
        thread.getView().findViewById(R.id.write_page_post_btn).performClick();
        // The new answer is added after the seeded messages.
        awaitMessages(thread, "Both hold several items. When should I use which?",
                "Lists can be changed after creation, tuples cannot. Use tuples for fixed records like coordinates.",
                "A tuple can also be a dictionary key.");

        // Position 2 is the answer just posted.
        editAnswer(thread, 2);
        ((TextView) row(thread, 2).findViewById(R.id.post_message)).setText("A tuple of numbers can be a dictionary key.");
        row(thread, 2).findViewById(R.id.edit_save_button).performClick();
        awaitMessages(thread, "Both hold several items. When should I use which?",
                "Lists can be changed after creation, tuples cannot. Use tuples for fixed records like coordinates.",
                "A tuple of numbers can be a dictionary key.");

        activity.onBackPressed();
        row(find(activity, DiscussionFragment.class), 1).performClick();
        final DiscussionThreadFragment again = find(activity, DiscussionThreadFragment.class);
        awaitMessages(again, "Both hold several items. When should I use which?",
                "Lists can be changed after creation, tuples cannot. Use tuples for fixed records like coordinates.",
                "A tuple of numbers can be a dictionary key.");
        // Reopening the thread from the list reads it again from the server, so the vote and the
        // edit are seen to have been kept.
        assertEquals("+2", ((TextView) row(again, 0).findViewById(R.id.vote_number)).getText().toString());

        row(again, 2).findViewById(R.id.btn_more).performClick();
        clickMenu(R.id.action_delete);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Deleting the posted answer leaves the question and the seeded answer.
        awaitMessages(again, "Both hold several items. When should I use which?",
                "Lists can be changed after creation, tuples cannot. Use tuples for fixed records like coordinates.");
    }

    @Test
    public void aReplyAnsweredAfterTheThreadIsLeftIsLetGo() throws Exception {
        signIn("linus@zenradex.test", "penguin91");
        ProfileActivity activity = openDiscuss();
        DiscussionThreadFragment thread = openListAndTupleThread(activity);
        thread.getView().findViewById(R.id.fab).performClick();
        ((TextView) thread.getView().findViewById(R.id.input_post)).setText("A tuple can also be a dictionary key.");
        // The answer is sent to an address that does not answer.
        app().getSettings().setServiceUrl("http://127.0.0.1:9/"); // offline
        thread.getView().findViewById(R.id.write_page_post_btn).performClick();
        // Leaving before the failure arrives means the failure comes back to a screen that is
        // gone.
        activity.onBackPressed(); // before the answer
        awaitAnswers();
        // The list the user returned to still shows all three questions after the late failure.
        awaitTitles(find(activity, DiscussionFragment.class), "How do I read input from the user?",
                "What is the difference between a list and a tuple?", "Why does 10 / 4 give 2.5 and not 2?");
    }

    @Test
    public void anAnswerEditNotSavedStaysOpenToSaveAgain() throws Exception {
        signIn("alan@zenradex.test", "enigma42");
        // The action and actionId extras open thread 1 directly, as a link would.
        Intent link = new Intent(app(), ProfileActivity.class).putExtra("action", "LoadDiscussion").putExtra("actionId", "1");
        final DiscussionThreadFragment thread = find(show(Robolectric.buildActivity(ProfileActivity.class, link).setup()), DiscussionThreadFragment.class);
        awaitMessages(thread, "In my old language 10 / 4 was 2. Why is Python different?",
                "In Python 3, / is true division and always gives a float. Use // for floor division: 10 // 4 == 2.",
                "And divmod(10, 4) gives both: (2, 2).");
        // Position 1 is the first answer, which belongs to this player.
        editAnswer(thread, 1);
        ((TextView) row(thread, 1).findViewById(R.id.post_message)).setText("In Python 3, / always gives a float.");
        app().getSettings().setServiceUrl("http://127.0.0.1:9/"); // offline
        row(thread, 1).findViewById(R.id.edit_save_button).performClick();
        awaitAnswers();
        // A failed save is reported in a snackbar.
        assertTrue(texts(thread.getActivity().getWindow().getDecorView(), R.id.snackbar_text).contains("No internet connection"));

        app().getSettings().setServiceUrl(server.getUrl());
        // The editor is still open, so the same save button is pressed again once the server is
        // reachable.
        row(thread, 1).findViewById(R.id.edit_save_button).performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The save button disappears when the editor closes, which shows the save went
                // through.
                return row(thread, 1).findViewById(R.id.edit_save_button) == null;
            }
        });
        awaitMessages(thread, "In my old language 10 / 4 was 2. Why is Python different?",
                "In Python 3, / always gives a float.", "And divmod(10, 4) gives both: (2, 2).");
    }

    @Test
    public void openAThreadFromALinkAndATagFromIt() throws Exception {
        signIn("grace@zenradex.test", "cobol1959");
        Intent link = new Intent(app(), ProfileActivity.class).putExtra("action", "LoadDiscussion").putExtra("actionId", "1");
        ProfileActivity activity = show(Robolectric.buildActivity(ProfileActivity.class, link).setup());
        DiscussionThreadFragment thread = find(activity, DiscussionThreadFragment.class);
        awaitTitles(thread, "Why does 10 / 4 give 2.5 and not 2?");
        awaitMessages(thread, "In my old language 10 / 4 was 2. Why is Python different?",
                "In Python 3, / is true division and always gives a float. Use // for floor division: 10 // 4 == 2.",
                "And divmod(10, 4) gives both: (2, 2).");

        // A tag chip in the thread opens the question list searched by that tag.
        clickTag(thread, "division");
        DiscussionFragment tagged = find(activity, DiscussionFragment.class);
        assertEquals("division", ((SearchView) tagged.getView().findViewById(R.id.search_view)).getQuery().toString());
        awaitTitles(tagged, "Why does 10 / 4 give 2.5 and not 2?");
        activity.onBackPressed(); // the tag's list took the thread's place
        find(activity, HomeFragment.class);
    }

    @Test
    public void aGuestIsAskedToLogIn() throws Exception {
        // No sign-in happens first, so every action in the linked thread prompts a guest to log
        // in.
        Intent link = new Intent(app(), ProfileActivity.class).putExtra("action", "LoadDiscussion").putExtra("actionId", "4");
        ProfileActivity activity = show(Robolectric.buildActivity(ProfileActivity.class, link).setup());
        DiscussionThreadFragment thread = find(activity, DiscussionThreadFragment.class);
        awaitTitles(thread, "What is the difference between a list and a tuple?");

        row(thread, 0).findViewById(R.id.vote_up).performClick();
        assertEquals("Log in to vote.", dialogMessage());
        // Dismissing the prompt leaves the vote count unchanged.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("+1", ((TextView) row(thread, 0).findViewById(R.id.vote_number)).getText().toString());
        row(thread, 0).findViewById(R.id.post_following_star).performClick();
        assertEquals("Log in to follow this question.", dialogMessage());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        thread.getView().findViewById(R.id.fab).performClick();
        assertEquals("Log in to post.", dialogMessage());
        // The positive button on the post prompt opens the login screen.
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        LoginFragment login = find(activity, LoginFragment.class);
        ((TextView) login.getView().findViewById(R.id.input_email)).setText("ada@zenradex.test");
        ((TextView) login.getView().findViewById(R.id.input_password)).setText("lovelace1");
        login.getView().findViewById(R.id.login_button).performClick();
        // After logging in the thread is shown again, and the vote now counts.
        thread = find(activity, DiscussionThreadFragment.class);
        awaitTitles(thread, "What is the difference between a list and a tuple?");
        row(thread, 0).findViewById(R.id.vote_up).performClick();
        assertEquals("+2", ((TextView) row(thread, 0).findViewById(R.id.vote_number)).getText().toString());
    }

    @Test
    public void aQuestionNeedsATitleAndTagsTheServerAccepts() throws Exception {
        signIn("alan@zenradex.test", "enigma42");
        ProfileActivity activity = openDiscuss();
        find(activity, DiscussionFragment.class).getView().findViewById(R.id.fab).performClick();
        DiscussionPostFragment ask = find(activity, DiscussionPostFragment.class);
        View view = ask.getView();
        // Posting with both fields empty sets an error on each of them and sends nothing.
        view.findViewById(R.id.write_page_post_btn).performClick();
        assertEquals("Enter the question.", ((TextInputLayout) view.findViewById(R.id.input_layout_title)).getError());
        assertEquals("Add at least one tag.", ((TextInputLayout) view.findViewById(R.id.input_layout_tags)).getError());

        // A title of 201 characters passes the form's own checks, but the server refuses it.
        char[] longTitle = new char[201];
        Arrays.fill(longTitle, 'a');
        ((TextView) view.findViewById(R.id.input_title)).setText(new String(longTitle));
        ((TextView) view.findViewById(R.id.input_tags)).setText("python");
        view.findViewById(R.id.write_page_post_btn).performClick();
        // The refusal shows an error dialog, and the form stays open.
        assertEquals("Something went wrong", dialogTitle());
        assertTrue(activity.getCurrentFragment() instanceof DiscussionPostFragment);
    }

    @Test
    public void anAnswerNeedsTextAndAThreadMustExist() throws Exception {
        signIn("alan@zenradex.test", "enigma42");
        Intent link = new Intent(app(), ProfileActivity.class).putExtra("action", "LoadDiscussion").putExtra("actionId", "6");
        ProfileActivity activity = show(Robolectric.buildActivity(ProfileActivity.class, link).setup());
        DiscussionThreadFragment thread = find(activity, DiscussionThreadFragment.class);
        awaitTitles(thread, "How do I read input from the user?");
        // Only the author of a post gets its more menu; on this thread it is hidden.
        assertEquals(View.GONE, row(thread, 0).findViewById(R.id.btn_more).getVisibility()); // not his question
        thread.getView().findViewById(R.id.fab).performClick();
        TextInputLayout answer = (TextInputLayout) thread.getView().findViewById(R.id.input_layout_post);
        answer.getEditText().requestFocus();
        // Leaving the empty answer field runs its check and shows the error.
        answer.getEditText().clearFocus();
        assertEquals("Write your answer first.", answer.getError());
        answer.setError(null);
        // A single space still counts as no answer when posting.
        answer.getEditText().setText(" ");
        thread.getView().findViewById(R.id.write_page_post_btn).performClick();
        assertEquals("Write your answer first.", answer.getError());

        link = new Intent(app(), ProfileActivity.class).putExtra("action", "LoadDiscussion").putExtra("actionId", "99");
        // A link to a thread id the server does not know shows the invalid thread message.
        final ProfileActivity missing = show(Robolectric.buildActivity(ProfileActivity.class, link).setup());
        final DiscussionThreadFragment gone = find(missing, DiscussionThreadFragment.class);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return gone.getView().findViewById(R.id.invalid_thread_message).isShown();
            }
        });
    }

    @Test
    public void replyAndEditInALessonForum() throws Exception {
        signIn("ada@zenradex.test", "lovelace1");
        ProfileActivity activity = show(Robolectric.buildActivity(ProfileActivity.class).setup());
        find(activity, HomeFragment.class);
        // Waits for pending requests so the course is loaded before the forum opens.
        awaitAnswers(); // the lesson's name comes from the loaded course
        activity.navigate(ForumFragment.forLesson(2)); // the older forum screen has no route in this build
        final ForumFragment forum = find(activity, ForumFragment.class);
        awaitForum(forum, "Operator precedence tripped me up at first.");

        // Replying to the first post opens the post form, and the reply becomes the second
        // message.
        row(forum, R.id.forum_list, 0).findViewById(R.id.forum_item_reply).performClick();
        WritePostFragment write = find(activity, WritePostFragment.class);
        ((TextView) write.getView().findViewById(R.id.input_post)).setText("Parentheses make it clear.");
        write.getView().findViewById(R.id.write_page_post_btn).performClick();
        awaitForum(find(activity, ForumFragment.class), "Operator precedence tripped me up at first.", "Parentheses make it clear.");

        // Row 1 is the reply just posted, which this player may edit.
        row(forum, R.id.forum_list, 1).findViewById(R.id.btn_more).performClick();
        clickMenu(R.id.action_edit);
        write = find(activity, WritePostFragment.class);
        ((TextView) write.getView().findViewById(R.id.input_post)).setText("Parentheses make the order clear.");
        write.getView().findViewById(R.id.write_page_post_btn).performClick();
        awaitForum(find(activity, ForumFragment.class), "Operator precedence tripped me up at first.", "Parentheses make the order clear.");

        // Leaving and reopening the forum reads it again, so the edited reply has been kept.
        activity.onBackPressed();
        activity.navigate(ForumFragment.forLesson(2));
        awaitForum(find(activity, ForumFragment.class), "Operator precedence tripped me up at first.", "Parentheses make the order clear.");
    }

    @Test
    public void aForumPageThatFailsToLoadLeavesNoLoadingRow() throws Exception {
        signIn("ada@zenradex.test", "lovelace1");
        // Ten posts fill one page of a forum that the other tests leave alone.
        for (int n = 1; n <= 10; n++) // a whole first page, in a forum no other test uses
            call(ServiceResult.class, "AddDiscussionPost", ParamMap.create().add("lessonId", 3).add("message", "Note " + n));
        ProfileActivity activity = show(Robolectric.buildActivity(ProfileActivity.class).setup());
        find(activity, HomeFragment.class);
        awaitAnswers();
        ForumFragment forum;
        // Holding the server's store lock stalls the first page request, so the URL can be
        // switched before that page comes back.
        synchronized (server.getStore()) { // the first page waits while the service goes away
            activity.navigate(ForumFragment.forLesson(3));
            forum = find(activity, ForumFragment.class);
            app().getSettings().setServiceUrl("http://127.0.0.1:9/");
        }
        // The first page arrives from the server, while the request for the next page goes to the
        // dead address and fails.
        awaitAnswers(); // the first page shown, the next one failed
        // Exactly ten items means the failed next page left no loading row behind in the list.
        assertEquals(10, ((RecyclerView) forum.getView().findViewById(R.id.forum_list)).getAdapter().getItemCount());
    }

    @Test
    public void postInAChallengeForum() throws Exception {
        signIn("ada@zenradex.test", "lovelace1");
        ProfileActivity activity = show(Robolectric.buildActivity(ProfileActivity.class).setup());
        find(activity, HomeFragment.class);
        // A challenge forum takes posts through the same post form as a lesson forum.
        activity.navigate(ForumFragment.forChallenge(2));
        find(activity, ForumFragment.class).getView().findViewById(R.id.fab).performClick();
        WritePostFragment write = find(activity, WritePostFragment.class);
        ((TextView) write.getView().findViewById(R.id.input_post)).setText("Good game!");
        write.getView().findViewById(R.id.write_page_post_btn).performClick();
        awaitForum(find(activity, ForumFragment.class), "Good game!");
    }

    private static void awaitForum(final Fragment forum, final String... texts) throws Exception {
        try {
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Each poll also advances the looper clock by 100 ms, so delayed work such as
                    // a list refresh gets to run.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    return texts(forum.getView(), R.id.forum_item_message_text).equals(Arrays.asList(texts));
                }
            });
        } catch (AssertionError e) {
            // Reached only when the wait times out; the comparison runs again so the failure shows
            // both lists.
            assertEquals(Arrays.asList(texts), texts(forum.getView(), R.id.forum_item_message_text));
        }
    }

    private static String dialogTitle() throws Exception {
        // Called for its wait: it returns once an alert dialog is showing.
        dialogMessage();
        // alertTitle is the title view of the support library's alert dialog layout.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    private static String dialogMessage() throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Clicks every chip whose label equals the tag; nothing is waited for first, so the chips must
     * already be laid out.
     */
    private static void clickTag(Fragment fragment, String tag) {
        ViewGroup tags = (ViewGroup) fragment.getView().findViewById(R.id.post_tags);
        for (int n = 0; n < tags.getChildCount(); n++)
            if (((TextView) tags.getChildAt(n).findViewById(R.id.name)).getText().toString().equals(tag))
                tags.getChildAt(n).performClick();
    }

    private static void clickDialog(int which) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        // Waits for the dialog to close, so the next step never sees this dialog as the latest
        // one.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dialog.isShowing();
            }
        });
    }

    private void awaitMessages(final Fragment fragment, final String... messages) throws Exception {
        try {
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return texts(fragment.getView(), R.id.post_message).equals(Arrays.asList(messages));
                }
            });
        } catch (AssertionError e) {
            // Reached only when the wait times out; the comparison runs again so the failure shows
            // both lists.
            assertEquals(Arrays.asList(messages), texts(fragment.getView(), R.id.post_message));
        }
    }

    /** Opens the answer in the given row for editing, in place. */
    private static void editAnswer(final Fragment thread, final int position) throws Exception {
        row(thread, position).findViewById(R.id.btn_more).performClick();
        clickMenu(R.id.action_edit);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The in-place editor is open once the row shows a save button.
                return row(thread, position).findViewById(R.id.edit_save_button) != null;
            }
        });
    }

    private static void clickMenu(int itemId) {
        // Uses the latest popup menu, the one opened by the preceding more button, and calls its
        // listener directly with the chosen item.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    private void awaitTitles(final Fragment fragment, final String... titles) throws Exception {
        try {
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return texts(fragment.getView(), R.id.post_title).equals(Arrays.asList(titles));
                }
            });
        } catch (AssertionError e) {
            // Reached only when the wait times out; the comparison runs again so the failure shows
            // both lists.
            assertEquals(Arrays.asList(titles), texts(fragment.getView(), R.id.post_title));
        }
    }
}
