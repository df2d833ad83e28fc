/*
 * Robolectric tests that drive ProfileActivity against a test server, covering the profile tabs,
 * following, badges, notifications, profile editing, password change and push messages. Each test
 * first calls a start overload, which signs in, loads the courses, waits for both, and only then
 * builds the activity through the shared controller. The test then acts on the screen through
 * small helpers. settle and until advance the main looper's clock and let responses post back.
 * texts flattens the visible text of a view tree. child, findPage and dialog locate nested
 * fragments. tapMenu, tap and type imitate the user.
 */
package com.zenradex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.db.chart.view.ChartView;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.zenradex.ServerTest;
import com.zenradex.app.adapters.BadgeAdapter;
import com.zenradex.app.fragments.CropImageFragment;
import com.zenradex.app.fragments.SettingsFragment;
import com.zenradex.app.fragments.discussion.DiscussionThreadFragment;
import com.zenradex.app.fragments.profile.BadgesFragment;
import com.zenradex.app.fragments.profile.HomeFragment;
import com.zenradex.app.fragments.profile.NotificationsFragment;
import com.zenradex.app.fragments.profile.ProfileFragment;
import com.zenradex.app.fragments.profile.SkillsFragment;
import com.zenradex.app.fragments.profile.settings.ChangePasswordFragment;
import com.zenradex.app.fragments.profile.settings.EditProfileFragment;
import com.zenradex.core.CourseManager;
import com.zenradex.core.ImageManager;
import com.zenradex.core.gcm.AppGcmListenerService;
import com.zenradex.core.models.Achievement;
import com.zenradex.core.web.AuthenticationResult;
import com.zenradex.core.web.CheckAchievementsResult;
import com.zenradex.core.web.GetProfileResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test goes through a start overload before touching the UI, because start is what sets
 * controller, and the later recreate and pause calls act on that controller.
 */
public class ProfileTest extends ServerTest {

    /**
     * Set by each call of start and replaced by the next one; recreate and pause calls depend on
     * it still pointing at the activity that start returned.
     */
    private ActivityController<ProfileActivity> controller;

    /** A returning user: signed in with a seed account, courses cached, opens the app on its home tabs. */
    private ProfileActivity start(String email, String password, Intent intent) throws Exception {
        // Holds one flag per asynchronous step: index 0 records a successful login and index 1 a
        // finished course initialization. An array is used so the anonymous listeners can write to
        // it.
        final boolean[] done = new boolean[2];
        app().getUserManager().login(email, password, new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult result) {
                // A failed login leaves the flag false, so the wait condition below never becomes
                // true.
                done[0] = result.isSuccessful();
            }
        });
        app().getCourseManager().initialize(new CourseManager.RequestListener() {
            @Override
            public void onSuccess() {
                done[1] = true;
            }

            // A failure leaves done[1] false, so a course list that cannot load keeps the wait
            // condition false.
            @Override
            public void onFailure() {
            }
        });
        // The login and the course request are both in flight at once, and the activity is built
        // only after both listeners have reported success.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0] && done[1];
            }
        });
        // setup() takes the activity through create, start and resume with the given intent, which
        // may be null. settle then lets the activity's first requests come back.
        controller = Robolectric.buildActivity(ProfileActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    /**
     * Used when the test expects the home screen: it passes no intent and checks that the activity
     * opened on HomeFragment. The intent-driven test skips this check.
     */
    private ProfileActivity start(String email, String password) throws Exception {
        ProfileActivity activity = start(email, password, null);
        assertTrue(activity.getCurrentFragment() instanceof HomeFragment);
        return activity;
    }

    /** Lets the app's requests come back and its posted work run. */
    private static void settle() throws Exception {
        // Eight rounds of 100 ms advance the looper clock by 800 ms in total and run whatever
        // becomes due. The short real sleep in each round lets work on other threads post back to
        // the looper.
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        awaitAnswers();
    }

    /** Runs the main looper, its clock too, until the condition holds. */
    private static void until(Callable<Boolean> condition) throws Exception {
        // The deadline is twenty seconds of real time. The looper clock still moves 100 ms per
        // pass, so delayed tasks become due while the deadline counts wall-clock time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            // Checked before each pass, so a condition that never holds fails the test with "timed
            // out" instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Returns the visible texts as a list string such as "[Title, Subtitle]". Tests search it with
     * contains and also use it as the failure message.
     */
    private static String texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE prunes its whole subtree, so even a visible child of a hidden
        // parent is skipped.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty text views add nothing. The walk is depth-first, with a parent's own text added
        // before its children's.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Reads only the current fragment's view, so toolbar, tab and dialog text are not included.
     */
    private static String screen(ProfileActivity activity) {
        return texts(activity.getCurrentFragment().getView());
    }

    /**
     * Returns the first child fragment of the requested type, or null when none is attached;
     * callers that chain a call on the result will then throw.
     */
    private static <T> T child(Fragment parent, Class<T> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        return null;
    }

    /**
     * Reads the decor view of the first DialogFragment child of the given fragment. When there is
     * none it returns null, and a contains call on that null throws.
     */
    private static String dialog(Fragment fragment) {
        DialogFragment dialog = child(fragment, DialogFragment.class);
        return dialog == null ? null : texts(dialog.getDialog().getWindow().getDecorView());
    }

    private static void tapMenu(ProfileActivity activity, String title) throws Exception {
        // The menu is rebuilt and the looper settled first, so the options menu matches the
        // current fragment before it is searched.
        activity.invalidateOptionsMenu();
        settle();
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Only visible items match, and the title must equal the text exactly; contentEquals
            // compares the String with the CharSequence title.
            if (item.isVisible() && title.contentEquals(item.getTitle())) {
                // The item is sent through onMenuItemSelected as an options-panel selection. The
                // looper is then settled so any navigation it starts has finished before the
                // caller looks at the screen.
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                settle();
                return;
            }
        }
        // Reached when no visible item carries the title, and it puts that title in the failure
        // message.
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Looks up the id only inside the current fragment's view; an id not found there gives null
     * and a NullPointerException.
     */
    private static void tap(ProfileActivity activity, int id) throws Exception {
        activity.getCurrentFragment().getView().findViewById(id).performClick();
        settle();
    }

    /**
     * Only sets the text and does not settle; the tap that follows in each test does the settling.
     */
    private static void type(ProfileActivity activity, int id, String text) {
        ((TextView) activity.getCurrentFragment().getView().findViewById(id)).setText(text);
    }

    /**
     * Switches page without smooth scrolling, then settles so the page's fragment is created and
     * its data has arrived.
     */
    private static ViewPager pager(Fragment profile, int page) throws Exception {
        ViewPager pager = (ViewPager) profile.getView().findViewById(R.id.profile_pager);
        pager.setCurrentItem(page, false);
        settle();
        return pager;
    }

    private static String page(Fragment profile, int page) throws Exception {
        return texts(findPage(profile, pager(profile, page), page));
    }

    /**
     * Finds the page by the tag format FragmentPagerAdapter gives its pages: "android:switcher:",
     * the pager id, a colon, then the page index. A page that has not been created yet gives null,
     * and getView then throws.
     */
    private static View findPage(Fragment profile, ViewPager pager, int page) {
        Fragment fragment = profile.getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + page);
        return fragment.getView();
    }

    /**
     * After setTab(4), ProfileFragment is a child of the current fragment, and its header shows
     * the name, level with XP, and follower counts.
     */
    @Test
    public void profileTabShowsTheUserTheirSkillsBadgesCodesPostsAndPeople() throws Exception {
        ProfileActivity activity = start("ada@zenradex.test", "lovelace1");
        activity.setTab(4);
        settle();
        ProfileFragment profile = child(activity.getCurrentFragment(), ProfileFragment.class);
        String header = texts(profile.getView());
        assertTrue(header, header.contains("Ada Lovelace"));
        assertTrue(header, header.contains("Level 3 · 172 XP"));
        assertTrue(header, header.contains("3 followers · 2 following"));

        SkillsFragment skills = child(profile, SkillsFragment.class);
        // Each chart on the skills page holds exactly one dataset for this user.
        assertEquals(1, ((ChartView) skills.getView().findViewById(R.id.skill_chart)).getData().size());
        assertEquals(1, ((ChartView) skills.getView().findViewById(R.id.level_chart)).getData().size());
        // Badges are on page 1; the pager is moved there first so its fragment is attached before
        // the lookup.
        pager(profile, 1);
        RecyclerView badges = (RecyclerView) child(profile, BadgesFragment.class).getView().findViewById(R.id.recycler_view);
        assertEquals(11, badges.getAdapter().getItemCount());

        // Pages 2 to 5 are codes, posts, followers and following. Each check pairs an entry that
        // must appear with one that must not, so a page showing another user's items fails.
        String codes = page(profile, 2);
        assertTrue(codes, codes.contains("Counting loops"));
        assertFalse(codes, codes.contains("Fibonacci"));
        String posts = page(profile, 3);
        assertTrue(posts, posts.contains("What is the difference between a list and a tuple?"));
        assertFalse(posts, posts.contains("How do I read input from the user?"));
        String followers = page(profile, 4);
        assertTrue(followers, followers.contains("Grace Hopper") && followers.contains("Linus Coder"));
        String following = page(profile, 5);
        assertTrue(following, following.contains("Grace Hopper") && !following.contains("Linus Coder"));

        // Back leaves the profile tab. The Profile menu item then makes ProfileFragment itself the
        // current fragment, not a child of it, so screen can read its header.
        activity.onBackPressed();
        settle();
        tapMenu(activity, "Profile");
        assertTrue(activity.getCurrentFragment() instanceof ProfileFragment);
        assertTrue(screen(activity).contains("Level 3 · 172 XP"));
    }

    @Test
    public void followAndUnfollowFromAnotherUsersProfile() throws Exception {
        ProfileActivity activity = start("ada@zenradex.test", "lovelace1");
        activity.setTab(4);
        settle();
        ProfileFragment own = child(activity.getCurrentFragment(), ProfileFragment.class);
        // The followers list on the user's own profile is page 4.
        ViewPager pager = pager(own, 4);
        RecyclerView followers = (RecyclerView) findPage(own, pager, 4).findViewById(R.id.recycler_view);
        // Only rows laid out on screen are children of the RecyclerView, and each row whose text
        // has the name is clicked.
        for (int i = 0; i < followers.getChildCount(); i++)
            if (texts(followers.getChildAt(i)).contains("Linus Coder"))
                followers.getChildAt(i).performClick();
        settle();
        // Clicking a follower opens that user's profile as the current fragment, showing zero
        // followers and one following before any follow.
        assertTrue(activity.getCurrentFragment() instanceof ProfileFragment);
        assertTrue(screen(activity), screen(activity).contains("Linus Coder"));
        assertTrue(screen(activity), screen(activity).contains("0 followers · 1 following"));

        // After the follow, the count is read from a profile freshly loaded by navigate rather
        // than from the page the button sits on, so the server's stored count is what gets
        // checked.
        tap(activity, R.id.profile_follow_button);
        assertTrue(screen(activity), screen(activity).contains("Following"));
        activity.navigate(com.zenradex.app.fragments.ProfileLauncher.forUser(5));
        settle();
        assertTrue(screen(activity), screen(activity).contains("1 followers · 1 following"));

        // A second tap on the same button unfollows, and the reloaded profile is back at zero
        // followers.
        tap(activity, R.id.profile_follow_button);
        assertTrue(screen(activity), screen(activity).contains("Follow"));
        activity.navigate(com.zenradex.app.fragments.ProfileLauncher.forUser(5));
        settle();
        assertTrue(screen(activity), screen(activity).contains("0 followers · 1 following"));
    }

    @Test
    public void showAchievementOpensTheBadgeOnOnesProfile() throws Exception {
        // Mimics an opened notification: the extras carry the action name and the badge id 7 as a
        // string.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("action", "ShowAchievement").putExtra("actionId", "7");
        ProfileActivity activity = start("ada@zenradex.test", "lovelace1", intent);
        // With this intent the activity opens straight onto ProfileFragment, which is why the
        // three-argument start is used without its HomeFragment check.
        assertTrue(activity.getCurrentFragment() instanceof ProfileFragment);
        ProfileFragment profile = (ProfileFragment) activity.getCurrentFragment();
        // The pager is already on page 1, the badges, and the adapter is in its detailed view.
        assertEquals(1, ((ViewPager) profile.getView().findViewById(R.id.profile_pager)).getCurrentItem());
        BadgesFragment badges = child(profile, BadgesFragment.class);
        RecyclerView list = (RecyclerView) badges.getView().findViewById(R.id.recycler_view);
        assertTrue(((BadgeAdapter) list.getAdapter()).isDetailedView());
        assertTrue(texts(list), texts(list).contains("Social"));
    }

    @Test
    public void badgesHeaderTapKeepsTheGridAndAScrolledRowKeepsItsOwnIcon() throws Exception {
        ProfileActivity activity = start("ada@zenradex.test", "lovelace1");
        activity.setTab(4);
        settle();
        final RecyclerView list = (RecyclerView) child(child(activity.getCurrentFragment(), ProfileFragment.class),
                BadgesFragment.class).getView().findViewById(R.id.recycler_view);
        // Adapter position 0 is the header row; tapping it must leave the adapter out of the
        // detailed view.
        list.findViewHolderForAdapterPosition(0).itemView.performClick(); // beside the switch button
        settle();
        assertFalse(((BadgeAdapter) list.getAdapter()).isDetailedView());

        // the third badge's icon as if not loaded yet, and held back by the server while the list scrolls
        ReflectionHelpers.<LruCache<String, Bitmap>>getField(app().getImageManager(), "memoryCache").remove("achievement_3");
        assertTrue(new File(app().getFilesDir(), "images/achievement_3").delete());
        final boolean[] misplaced = new boolean[1];
        // Everything inside the lock is done in one go: the switch, a second of looper time, the
        // long scroll and one more icon request.
        synchronized (server.getStore()) {
            // Switching to the detailed list and scrolling by 10000 pixels reuses row views, so a
            // view that asked for icon 3 may now show a different position.
            list.findViewById(R.id.switch_view).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            list.scrollBy(0, 10000);
            app().getImageManager().getAchievement(3, new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap bitmap) { // after the list's own listeners
                    // When the icon arrives, a row at any position other than 3 whose icon holds
                    // this very bitmap object counts as misplaced.
                    for (int i = 0; i < list.getChildCount(); i++) {
                        ImageView icon = (ImageView) list.getChildAt(i).findViewById(R.id.achievement_icon);
                        // Bitmaps are compared by identity, so only the exact object delivered to
                        // this listener counts.
                        misplaced[0] |= list.getChildAdapterPosition(list.getChildAt(i)) != 3
                                && ((BitmapDrawable) icon.getDrawable()).getBitmap() == bitmap;
                    }
                }
            });
        }
        settle();
        assertFalse(misplaced[0]);
    }

    /**
     * A screen 1600dp high, so every notification row is laid out at once and can be found among
     * the list's children.
     */
    @Test
    @Config(qualifiers = "h1600dp")
    public void notificationsListCountSeenClickedAndTheirTargets() throws Exception {
        // Grace upvotes Ada's code, and Ada's badges are checked: notifications of each kind for Ada
        app().getUserManager().login("grace@zenradex.test", "cobol1959", null);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the signed-in user id is 3 before voting, so the votes are cast by
                // that account.
                return app().getUserManager().getId() == 3;
            }
        });
        // Only the second call's result is checked: a vote of 0 and then a vote of 1, after which
        // the upvote must be accepted.
        call(ServiceResult.class, "Playground/VoteCode", ParamMap.create().add("id", 1).add("vote", 0));
        assertTrue(call(ServiceResult.class, "Playground/VoteCode", ParamMap.create().add("id", 1).add("vote", 1)).isSuccessful());
        app().getUserManager().logout();
        app().getUserManager().login("ada@zenradex.test", "lovelace1", null);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app().getUserManager().getId() == 1;
            }
        });
        // Checking achievements for the seed user unlocks at least one badge, and that count feeds
        // the tab badge and the unclicked total below.
        int unlocked = call(CheckAchievementsResult.class, "CheckAchievements", null).getAchievements().size();
        assertTrue(unlocked > 0);

        ProfileActivity activity = start("ada@zenradex.test", "lovelace1");
        View profileTab = ((android.support.design.widget.TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(4).getCustomView();
        // The tab badge must read 3 plus the unlocked count; for example, 2 unlocked badges must
        // show "5".
        assertEquals(String.valueOf(3 + unlocked), ((TextView) profileTab.findViewById(R.id.tab_badge)).getText().toString());

        activity.setTab(4);
        settle();
        tapMenu(activity, "Notifications");
        assertTrue(activity.getCurrentFragment() instanceof NotificationsFragment);
        // Opening the list hides the tab badge, and a fresh updateCount then returns zero, so
        // showing the list marks every notification as seen.
        assertEquals(View.GONE, profileTab.findViewById(R.id.tab_badge).getVisibility());
        String list = screen(activity);
        assertTrue(list, list.contains("Grace Hopper upvoted Counting loops"));
        assertTrue(list, list.contains("Grace Hopper challenged you"));
        assertTrue(list, list.contains("Achievement unlocked: Popular"));
        app().getNotificationManager().updateCount();
        settle();
        assertEquals(0, app().getNotificationManager().getCount());

        // Each pair is a text to find in a row and the simple class name of the fragment that
        // clicking the row must open.
        String[][] targets = {
                {"Achievement unlocked", "ProfileFragment"}, {"upvoted", "PlaygroundPagerFragment"},
                {"challenged you", "ResultFragment"}, {"answered", "DiscussionThreadFragment"},
                {"started following you", "ProfileFragment"}};
        for (String[] target : targets) {
            RecyclerView recycler = (RecyclerView) activity.getCurrentFragment().getView().findViewById(R.id.recycler_view);
            View row = null;
            // Keeps the first matching row only, so a text found in several rows clicks just the
            // top one.
            for (int i = 0; i < recycler.getChildCount(); i++)
                if (row == null && texts(recycler.getChildAt(i)).contains(target[0]))
                    row = recycler.getChildAt(i);
            assertNotNull(target[0], row);
            row.performClick();
            settle();
            assertEquals(target[0], target[1], activity.getCurrentFragment().getClass().getSimpleName());
            // Back returns to the notifications list before the next row is searched.
            activity.onBackPressed();
            settle();
        }
        // reset followed by loadMore reloads the list from its start, so the clicked flags are
        // read back from the server.
        app().getNotificationManager().reset();
        final List<com.zenradex.core.models.NotificationItem> items = new ArrayList<>();
        app().getNotificationManager().loadMore(new com.zenradex.core.NotificationManager.RequestListener() {
            @Override
            public void onResponse(List<com.zenradex.core.models.NotificationItem> loaded) {
                items.addAll(loaded);
            }
        });
        settle();
        int notClicked = 0;
        for (com.zenradex.core.models.NotificationItem item : items)
            notClicked += item.isClicked() ? 0 : 1;
        assertEquals(unlocked - 1, notClicked);
    }

    /**
     * Native graphics, so the PNG written below holds real pixels that the app can decode and
     * crop.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editProfileNameAndAvatarFromOnesProfile() throws Exception {
        final ProfileActivity activity = start("alan@zenradex.test", "enigma42");
        activity.setTab(4);
        settle();
        tapMenu(activity, "Edit profile");
        assertTrue(activity.getCurrentFragment() instanceof EditProfileFragment);
        type(activity, R.id.input_name, "Alan M. Turing");
        tap(activity, R.id.edit_save_button);
        // Saving the new name returns to HomeFragment, whose view must already show it.
        assertTrue(activity.getCurrentFragment() instanceof HomeFragment);
        assertTrue(texts(activity.getCurrentFragment().getView()).contains("Alan M. Turing"));

        tapMenu(activity, "Edit profile");
        tap(activity, R.id.edit_change_avatar);
        // The avatar button starts a GET_CONTENT picker for a result; the test answers it with a
        // 64 by 48 solid blue PNG in a temp file.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picture = File.createTempFile("avatar", ".png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(picture);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Delivering RESULT_OK with a file URI makes the activity open the crop screen.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        settle();
        assertTrue(activity.getCurrentFragment() instanceof CropImageFragment);
        tap(activity, R.id.crop_save_button);
        // The crop save finishes after a wait of varying length, so the test polls with until,
        // advancing the looper each pass, rather than relying on one settle.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !(activity.getCurrentFragment() instanceof CropImageFragment);
            }
        });
        assertTrue(activity.getCurrentFragment() instanceof EditProfileFragment);
        // Back on the edit form, the profile now reports an avatar.
        assertTrue(app().getUserManager().getProfile().hasAvatar());
    }

    @Test
    public void editProfileReportsABadNameAndAnEmailTaken() throws Exception {
        ProfileActivity activity = start("ada@zenradex.test", "lovelace1");
        // Opened directly with navigate instead of through the menu.
        activity.navigate(new EditProfileFragment());
        settle();
        // A one-letter name is rejected with a dialog shown as a child of the edit fragment.
        type(activity, R.id.input_name, "L");
        tap(activity, R.id.edit_save_button);
        assertTrue(dialog(activity.getCurrentFragment()), dialog(activity.getCurrentFragment()).contains("Invalid name"));

        // A fresh edit screen, so the rejected name is not carried into the email check.
        activity.navigate(new EditProfileFragment());
        settle();
        type(activity, R.id.input_email, "grace@zenradex.test");
        tap(activity, R.id.edit_save_button);
        assertTrue(dialog(activity.getCurrentFragment()), dialog(activity.getCurrentFragment()).contains("This email is already registered"));
        // The rejected email leaves the signed-in user's stored email unchanged.
        assertEquals("ada@zenradex.test", app().getUserManager().getEmail());
    }

    @Test
    public void olderEditProfileSavesAfterTheScreenIsRecreated() throws Exception {
        ProfileActivity activity = start("ada@zenradex.test", "lovelace1");
        // The edit fragment is seeded with a profile fetched from the server for user 1.
        GetProfileResult profile = call(GetProfileResult.class, "GetProfile", ParamMap.create().add("id", 1));
        activity.navigate(com.zenradex.app.fragments.EditProfileFragment.forProfile(profile)); // no route in this build
        settle();
        // recreate tears the activity down and rebuilds it, so the fragment comes back from saved
        // state. The save button must then still return home.
        activity = controller.recreate().get();
        settle();
        tap(activity, R.id.edit_save_button);
        assertTrue(activity.getCurrentFragment() instanceof HomeFragment);
    }

    @Test
    public void imageCachingFinishesAfterTheSettingsAreLeft() throws Exception {
        ProfileActivity activity = start("ada@zenradex.test", "lovelace1");
        activity.navigate(new SettingsFragment()); // no route in this build
        settle();
        // Starts the image caching and leaves the settings screen at once, before that work can
        // finish.
        activity.getCurrentFragment().getView().findViewById(R.id.settings_cache_button).performClick();
        activity.onBackPressed();
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Holds once the stored ImageCacheVersion equals the loaded course's version; -1
                // is the default when the key is missing.
                return app().getStorage().getInt("ImageCacheVersion", -1) == app().getCourseManager().getCourse().getVersion();
            }
        });
        assertTrue(activity.getCurrentFragment() instanceof HomeFragment);
    }

    @Test
    public void changePasswordChecksTheCopyAndLengthThenSaves() throws Exception {
        ProfileActivity activity = start("linus@zenradex.test", "penguin91");
        activity.setTab(4);
        settle();
        tapMenu(activity, "Change password");
        assertTrue(activity.getCurrentFragment() instanceof ChangePasswordFragment);
        // Mismatched copies are checked first, then a 3-character password, then a valid one. Each
        // rejected attempt is left with back and the form is reopened from the menu.
        type(activity, R.id.input_password, "turing1912");
        type(activity, R.id.input_password_copy, "turing1913");
        tap(activity, R.id.edit_save_button);
        assertTrue(dialog(activity.getCurrentFragment()).contains("The passwords do not match"));

        activity.onBackPressed();
        tapMenu(activity, "Change password");
        type(activity, R.id.input_password, "abc");
        type(activity, R.id.input_password_copy, "abc");
        tap(activity, R.id.edit_save_button);
        assertTrue(dialog(activity.getCurrentFragment()).contains("at least 6 characters"));

        activity.onBackPressed();
        tapMenu(activity, "Change password");
        type(activity, R.id.input_password, "turing1912");
        type(activity, R.id.input_password_copy, "turing1912");
        tap(activity, R.id.edit_save_button);
        // A successful change returns home.
        assertTrue(activity.getCurrentFragment() instanceof HomeFragment);
        final AuthenticationResult[] login = new AuthenticationResult[1];
        // Signing in with the new password shows the server kept it.
        app().getUserManager().login("linus@zenradex.test", "turing1912", new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult result) {
                login[0] = result;
            }
        });
        settle();
        assertTrue(login[0].isSuccessful());
    }

    @Test
    public void pushRegistersTheDeviceAndCheckAchievementsUnlocksBadges() throws Exception {
        // Marks Play services as available and fixes the device token; both are reset in finally
        // so later tests run without them.
        GoogleApiAvailability.setAvailableForTest(true);
        FirebaseInstanceId.setTokenForTest("grace-device");
        try {
            ProfileActivity activity = start("grace@zenradex.test", "cobol1959");
            settle();
            // Signing in registers the token on the server, mapped to user id 3; the map's
            // contents serve as the failure message.
            assertEquals(server.getStore().devices.toString(), Integer.valueOf(3), server.getStore().devices.get("grace-device"));

            AppGcmListenerService service = Robolectric.buildService(AppGcmListenerService.class).create().get();
            // A CheckAchievements push must unlock badge 7 in the cached profile and show a toast
            // naming it.
            service.onMessageReceived(new RemoteMessage.Builder("app").addData("action", "CheckAchievements").build());
            settle();
            boolean social = false;
            for (Achievement achievement : app().getUserManager().getProfile().getBadges())
                social |= achievement.getId() == 7 && achievement.isUnlocked();
            assertTrue(social);
            String toasts = "";
            for (android.widget.Toast toast : shadowOf(app()).getShownToasts())
                toasts += texts(toast.getView());
            assertTrue(toasts, toasts.contains("Social"));

            // With the activity paused, the discussion push must produce exactly one system
            // notification.
            controller.pause();
            service.onMessageReceived(new RemoteMessage.Builder("app").addData("title", "Alan Turing answered")
                    .addData("action", "LoadDiscussion").addData("actionId", "6").build());
            android.app.NotificationManager manager = (android.app.NotificationManager) activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            assertEquals(1, shadowOf(manager).getAllNotifications().size());
            // The notification's content intent, opened in a new activity, must land on
            // DiscussionThreadFragment.
            Intent opened = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
            ProfileActivity reopened = Robolectric.buildActivity(ProfileActivity.class, opened).setup().get();
            settle();
            assertTrue(reopened.getCurrentFragment() instanceof DiscussionThreadFragment);
        } finally {
            GoogleApiAvailability.setAvailableForTest(false);
            FirebaseInstanceId.setTokenForTest(null);
        }
    }
}
