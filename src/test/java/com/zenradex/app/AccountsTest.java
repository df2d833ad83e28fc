/*
 * Drives the profile activity's sign-in flows end to end against the local server. It covers
 * onboarding, login, registration with its input errors, an account that is not activated, a
 * session ended from outside, password reset, a cancelled social sign-in, accounts offered by
 * other installed Zenradex apps, and following people on the search, Facebook and contacts tabs.
 * Each test builds the activity through start, then acts on the current fragment's views with tap
 * and type. It waits with screen, page, waitRows or dialogText, each of which polls through
 * waitFor while the looper clock runs. Server state is checked by direct HTTP calls, and other
 * apps' broadcasts are played from Robolectric's record of sent intents.
 */
package com.zenradex.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenradex.ServerTest;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.fragments.RegisterFragment;
import com.zenradex.app.fragments.profile.HomeFragment;
import com.zenradex.app.fragments.profile.OnboardingFragment;
import com.zenradex.app.fragments.profile.follow.ContactsFollowFragment;
import com.zenradex.app.fragments.profile.follow.FacebookFollowFragment;
import com.zenradex.app.fragments.profile.follow.FollowFragment;
import com.zenradex.app.fragments.profile.follow.SearchFollowFragment;
import com.zenradex.app.xapp.XAppReceiver;
import com.zenradex.core.web.AuthenticationResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountsTest extends ServerTest {

    /**
     * The activity under test; start replaces it, and the external-logout test swaps in the
     * relaunched one.
     */
    private ProfileActivity activity;

    @Test
    public void onboardingOpensLoginAndRegister() throws Exception {
        start();
        assertTrue(text(R.id.onboarding_title).length() > 0);
        tap(R.id.login_button);
        screen(LoginFragment.class);
        // Back from login must return to onboarding, which the next screen call waits for.
        activity.onBackPressed();
        screen(OnboardingFragment.class);
        tap(R.id.register_button);
        screen(RegisterFragment.class);
    }

    @Test
    public void loginShowsWrongPasswordThenSignsIn() throws Exception {
        openLogin();
        type(R.id.input_email, "ada@zenradex.test");
        type(R.id.input_password, "wrong-one");
        tap(R.id.login_button);
        // The server must refuse this password for Ada and accept lovelace1; the refusal comes as
        // a dialog, which is dismissed so it does not stay over the login form.
        assertEquals(activity.getString(R.string.error_wrong_credentials), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        type(R.id.input_password, "lovelace1");
        tap(R.id.login_button);
        screen(FollowFragment.class);
        assertEquals("Ada Lovelace", app().getUserManager().getName());
        // Tab 1 holds the Facebook friends page, where the server lists Grace for Ada.
        activity.setTab(1);
        FacebookFollowFragment friends = page(FacebookFollowFragment.class);
        waitRows(friends, 1);
        assertEquals("Grace Hopper", name(friends, 0));
    }

    @Test
    public void registerShowsEachInputError() throws Exception {
        start();
        tap(R.id.register_button);
        screen(RegisterFragment.class);
        // A blank name, a malformed email, the password abc and a copy that differs each break a
        // different rule, and all four errors are asserted together, so validation must not stop
        // at the first failure.
        type(R.id.input_name, " ");
        type(R.id.input_email, "not-an-email");
        type(R.id.input_password, "abc");
        type(R.id.input_password_copy, "abd");
        tap(R.id.register_button);
        assertEquals(activity.getString(R.string.error_field_required), error(R.id.input_layout_name));
        assertEquals(activity.getString(R.string.error_email_invalid), error(R.id.input_layout_email));
        assertEquals(activity.getString(R.string.error_password_invalid), error(R.id.input_layout_password));
        assertEquals(activity.getString(R.string.error_password_mismatch), error(R.id.input_layout_password_copy));

        fillRegister("Ada Again", "ada@zenradex.test", "secret12");
        tap(R.id.register_button);
        // This email already belongs to Ada, so the server's reply puts an error on the email
        // field only; waitFor is needed because that error depends on the reply, and the earlier
        // name error must have cleared.
        waitFor(errorShown(R.id.input_layout_email, R.string.error_email_registered));
        assertNull(error(R.id.input_layout_name));

        // Only the email changes; name and both passwords keep the values fillRegister typed.
        type(R.id.input_email, "newcomer@zenradex.test");
        tap(R.id.register_button);
        screen(FollowFragment.class);
        assertEquals("Ada Again", app().getUserManager().getName());
    }

    @Test
    public void notActivatedAccountCanChangeItsEmail() throws Exception {
        openLogin();
        type(R.id.input_email, "ben@zenradex.test");
        type(R.id.input_password, "welcome1");
        tap(R.id.login_button);
        // Ben's account exists but is not activated, so login shows the activation dialog instead
        // of signing in.
        assertEquals(activity.getString(R.string.activate_message), dialogText(R.id.activate_account_message));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The toggle lets the email be edited inside the activation dialog, and the positive
        // button sends the new address to the server.
        dialog.findViewById(R.id.activate_account_email_toggle).performClick();
        ((EditText) dialog.findViewById(R.id.input_email)).setText("ben.new@zenradex.test");
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // After this message is confirmed the app continues signed in with the new email, and the
        // server's mail record must contain that address.
        assertEquals(activity.getString(R.string.activate_account_email_changed), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        screen(FollowFragment.class);
        assertEquals("ben.new@zenradex.test", app().getUserManager().getEmail());
        assertTrue(mail().contains("ben.new@zenradex.test"));
    }

    @Test
    public void signedOutElsewhereThenNotActivatedLogsOutToOnboarding() throws Exception {
        // Ending the session on the server with the app's own token means the app learns of it
        // only from its next authenticated request, here the follow tap.
        register("Dora Drop", "dora@zenradex.test");
        post("Logout", "{}", app().getWebService().getAccessToken());
        SearchFollowFragment people = page(SearchFollowFragment.class);
        waitRows(people, 1);
        row(people, 0).findViewById(R.id.user_follow_button).performClick();
        // Confirming the outside-logout message takes the app back to the login screen.
        assertEquals(activity.getString(R.string.external_logout_message), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        screen(LoginFragment.class);
        type(R.id.input_email, "dora@zenradex.test");
        type(R.id.input_password, "secret12");
        tap(R.id.login_button);
        // Dora's fresh account is not activated, so signing in again shows a dialog whose negative
        // button is labelled logout.
        assertEquals(activity.getString(R.string.action_logout), dialogButton(Dialog.BUTTON_NEGATIVE).getText().toString());
        dialogButton(Dialog.BUTTON_NEGATIVE).performClick();
        // Logging out must clear the session, finish the activity and start it again; the started
        // intent is built into a new activity, which must open on onboarding.
        settle();
        assertFalse(app().getUserManager().isAuthenticated());
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), restart.getComponent().getClassName());
        activity = Robolectric.buildActivity(ProfileActivity.class, restart).setup().get();
        screen(OnboardingFragment.class);
    }

    @Test
    public void registerReportsNoConnection() throws Exception {
        start();
        tap(R.id.register_button);
        screen(RegisterFragment.class);
        // Nothing is expected to listen at this address, so the request fails and the app must
        // report it as no internet connection.
        app().getSettings().setServiceUrl("http://127.0.0.1:9/");
        fillRegister("Nobody Here", "nobody@zenradex.test", "secret12");
        tap(R.id.register_button);
        assertEquals(activity.getString(R.string.no_internet_connection_message), dialogMessage());
    }

    @Test
    public void forgotPasswordReportsUnknownEmailThenMailsLink() throws Exception {
        openLogin();
        tap(R.id.login_forgot_password);
        // The forgot-password dialog is found by its email field and stays open after an error.
        Dialog dialog = waitDialog(R.id.input_layout_email);
        ((EditText) dialog.findViewById(R.id.input_email)).setText("nobody@zenradex.test");
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        final TextInputLayout layout = (TextInputLayout) dialog.findViewById(R.id.input_layout_email);
        // The unknown-email error is shown on the dialog's own field once the server replies, so
        // the same dialog is reused for the second address.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return layout.getError() != null;
            }
        });
        assertEquals(activity.getString(R.string.error_email_not_found), layout.getError().toString());
        ((EditText) dialog.findViewById(R.id.input_email)).setText("grace@zenradex.test");
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.reset_password_success_message), dialogMessage());
        // The reset link must appear in the mail the server recorded.
        assertTrue(mail().contains("reset?code="));
    }

    @Test
    public void socialSignInCancelledStaysOnLogin() throws Exception {
        openLogin();
        tap(R.id.login_facebook);
        tap(R.id.login_google);
        // Google's sign-in activity is answered with RESULT_CANCELED; the app must stay on login,
        // signed out, with no dialog left showing.
        Intent google = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(google, Activity.RESULT_CANCELED, null);
        settle();
        screen(LoginFragment.class);
        assertFalse(app().getUserManager().isAuthenticated());
        Dialog shown = ShadowDialog.getLatestDialog();
        // Either no dialog was ever created or the latest one has closed.
        assertTrue(shown == null || !shown.isShowing());
    }

    @Test
    public void otherZenradexAppOffersItsAccount() throws Exception {
        // Alan's token comes straight from the server and is handed out later in the other app's
        // answers.
        final String token = post("Login", "{\"email\":\"alan@zenradex.test\",\"password\":\"enigma42\"}", null)
                .get("accessToken").getAsString();
        // The other app must be installed before start, so a QUERY broadcast sent from startup
        // resolves to its receiver.
        install(OTHER);
        start();
        // Each of the three answerQueries calls waits for at least one new query: after start,
        // after opening login, and after choosing the account row.
        answerQueries(token);
        assertTrue(app().getUserManager().isXAppAvailable());
        tap(R.id.login_button);
        screen(LoginFragment.class);
        answerQueries(token);
        assertEquals(View.VISIBLE, view(R.id.xapp_root).getVisibility());
        RecyclerView list = (RecyclerView) view(R.id.xapp_list);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Alan Turing", ((TextView) row.findViewById(R.id.xapp_name)).getText().toString());
        row.performClick();
        answerQueries(token);
        screen(FollowFragment.class);
        // Id 2 is what answerQueries gives Alan, so the app signed in as the offered account.
        assertEquals(2, app().getUserManager().getId());
    }

    @Test
    public void anAccountFurtherDownTheListOfOtherAppsSignsIn() throws Exception {
        String token = post("Login", "{\"email\":\"alan@zenradex.test\",\"password\":\"enigma42\"}", null)
                .get("accessToken").getAsString();
        // Eight packages, com.zenradex.other1 to other8, give eight rows. Scrolling to position 7
        // makes its view holder exist before it is clicked.
        for (int n = 1; n <= 8; n++)
            install(OTHER + n);
        start();
        answerQueries(token);
        tap(R.id.login_button);
        answerQueries(token);
        RecyclerView list = (RecyclerView) view(R.id.xapp_list);
        list.scrollToPosition(7);
        settle();
        list.findViewHolderForAdapterPosition(7).itemView.performClick();
        answerQueries(token);
        screen(FollowFragment.class);
        // Row 7's answer carried id 108 but Alan's token, and the asserted id is 2.
        assertEquals(2, app().getUserManager().getId());
    }

    @Test
    public void signedInAppAnswersQueriesOfOtherApps() throws Exception {
        start();
        // An array so the anonymous listener can set the flag.
        final boolean[] done = new boolean[1];
        app().getUserManager().login("ada@zenradex.test", "lovelace1", new Response.Listener<AuthenticationResult>() {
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
        Context context = RuntimeEnvironment.getApplication();
        // The QUERY broadcast goes with the XAPP permission, while the login request goes without
        // one.
        context.sendBroadcast(new Intent("com.zenradex.xapp.QUERY").putExtra("package", OTHER), "com.zenradex.permission.XAPP");
        context.sendBroadcast(new Intent("com.zenradex.login.request").putExtra("package", OTHER));
        settle();
        // sent returns the latest broadcast of each action, here the app's replies to the two
        // requests above.
        Intent answer = sent("com.zenradex.xapp.ANSWER");
        assertEquals(OTHER, answer.getPackage());
        assertEquals("Ada Lovelace", answer.getStringExtra("name"));
        assertEquals(app().getWebService().getAccessToken(), answer.getStringExtra("access_token"));
        assertEquals("Ada Lovelace", sent("com.zenradex.login.response").getStringExtra("username"));
    }

    @Test
    public void followPeopleThenContinueHome() throws Exception {
        // The permission and a provider for the contacts authority are set before registering, so
        // the contacts tab can read Alan's email from the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
        register("Finn Follow", "finn@zenradex.test");
        SearchFollowFragment search = page(SearchFollowFragment.class);
        // Before filtering, the list must show at least two people; after submitting grace it must
        // show one.
        waitRows(search, 2);
        ((SearchView) search.getView().findViewById(R.id.search_view)).setQuery("grace", true);
        waitRows(search, 1);
        assertEquals("Grace Hopper", name(search, 0));
        // Each tap toggles the follow on the server, checked by counting the users GetFollowing
        // returns for this account.
        Button follow = (Button) row(search, 0).findViewById(R.id.user_follow_button);
        follow.performClick();
        settle();
        assertEquals(activity.getString(R.string.profile_following), follow.getText().toString());
        assertEquals(1, following());
        follow.performClick();
        settle();
        assertEquals(0, following());

        activity.setTab(1);
        FacebookFollowFragment facebook = page(FacebookFollowFragment.class);
        View connect = facebook.getView().findViewById(R.id.login_facebook);
        // The connect button becomes visible once the page has loaded; after the tap the test only
        // checks that it is still shown.
        waitFor(visible(connect));
        connect.performClick();
        settle();
        assertEquals(View.VISIBLE, connect.getVisibility());

        activity.setTab(2);
        ContactsFollowFragment contacts = page(ContactsFollowFragment.class);
        waitRows(contacts, 1);
        // The single contact's email belongs to Alan, so he is listed.
        assertEquals("Alan Turing", name(contacts, 0));
        contacts.getView().findViewById(R.id.button_continue).performClick();
        screen(HomeFragment.class);
        // no sign-up screen is left on the back stack to bring the onboarding back
        settle();
        // Four seconds of looper time let any posted delayed work fire before home is checked to
        // still be current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        settle();
        assertTrue(activity.getCurrentFragment() instanceof HomeFragment);
    }

    // ---------------------------------------------------------------- helpers

    private static final String OTHER = "com.zenradex.other";
    /**
     * Number of query broadcasts answerQueries has answered. Broadcasts stay recorded, so this
     * index keeps each one from being answered twice across calls.
     */
    private int answered;

    /**
     * Registers a new account through the UI with the password secret12, ending on the follow
     * screen.
     */
    private void register(String name, String email) throws Exception {
        start();
        tap(R.id.register_button);
        screen(RegisterFragment.class);
        fillRegister(name, email, "secret12");
        tap(R.id.register_button);
        screen(FollowFragment.class);
    }

    private void fillRegister(String name, String email, String password) {
        type(R.id.input_name, name);
        type(R.id.input_email, email);
        type(R.id.input_password, password);
        type(R.id.input_password_copy, password);
    }

    /**
     * Installs a package whose receiver has this app's XAppReceiver class name and a QUERY filter,
     * so a QUERY broadcast resolves to a component in that package.
     */
    private static void install(String packageName) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo other = new PackageInfo();
        other.packageName = packageName;
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = packageName;
        packages.installPackage(other);
        ComponentName receiver = new ComponentName(packageName, XAppReceiver.class.getName());
        packages.addReceiverIfNotPresent(receiver);
        packages.addIntentFilterForReceiver(receiver, new IntentFilter("com.zenradex.xapp.QUERY"));
    }

    /** Plays the other installed Zenradex apps: each answers its queries with its signed-in user (Alan, or player n). */
    private void answerQueries(String token) throws Exception {
        // Blocks until at least one query beyond those already answered has been recorded.
        final int before = answered;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return queries() > before;
            }
        });
        for (; answered < queries(); answered++) {
            String other = queried.get(answered);
            // A package named exactly OTHER plays Alan with id 2; OTHER followed by a number n
            // plays Player n with id 100 + n, so com.zenradex.other3 answers as Player 3 with id
            // 103. Every answer carries Alan's email and the given token.
            int n = other.equals(OTHER) ? 0 : Integer.parseInt(other.substring(OTHER.length()));
            Intent answer = new Intent("com.zenradex.xapp.ANSWER").setPackage(RuntimeEnvironment.getApplication().getPackageName())
                    .putExtra("package", other).putExtra("id", n == 0 ? 2 : 100 + n).putExtra("name", n == 0 ? "Alan Turing" : "Player " + n)
                    .putExtra("email", "alan@zenradex.test").putExtra("access_token", token);
            // The answer is addressed to this app's package and sent with the XAPP permission.
            RuntimeEnvironment.getApplication().sendBroadcast(answer, "com.zenradex.permission.XAPP");
        }
        settle();
    }

    private final List<String> queried = new ArrayList<>();

    /** Counts the queries sent to the other apps, noting to which app each went. */
    private int queries() {
        // The list is rebuilt from all recorded broadcasts on each call, so its indices line up
        // with answered. Only QUERY broadcasts aimed at a component in an OTHER-prefixed package
        // count.
        queried.clear();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("com.zenradex.xapp.QUERY".equals(i.getAction()) && i.getComponent() != null && i.getComponent().getPackageName().startsWith(OTHER))
                queried.add(i.getComponent().getPackageName());
        return queried.size();
    }

    /**
     * Keeps the last match, so the most recent broadcast of the action is returned; the assertion
     * names the action if none was sent.
     */
    private Intent sent(String action) {
        Intent found = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (action.equals(i.getAction()))
                found = i;
        assertTrue(action, found != null);
        return found;
    }

    private int following() throws Exception {
        // Asks the server directly, without a token, for the users this account follows and counts
        // them.
        return post("Profile/GetFollowing", "{\"id\":" + app().getUserManager().getId() + "}", null).getAsJsonArray("users").size();
    }

    /**
     * Posts JSON straight to the server, past the app; a given token is sent as the whole
     * Authorization header. getInputStream throws on an error status, which fails the test.
     */
    private JsonObject post(String action, String body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + action).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null)
            c.setRequestProperty("Authorization", token);
        c.getOutputStream().write(body.getBytes("UTF-8"));
        return new JsonParser().parse(new InputStreamReader(c.getInputStream(), "UTF-8")).getAsJsonObject();
    }

    private String mail() throws Exception {
        // The \A delimiter makes next return the whole response body.
        return new Scanner(new URL(server.getUrl() + "mail").openStream(), "UTF-8").useDelimiter("\\A").next();
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T page(final Class<T> type) throws Exception {
        // Searches the child fragments of the current pager fragment and waits until a page of the
        // type exists with a view; if several match, the last one is taken.
        final Fragment[] found = new Fragment[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment pager = activity.getCurrentFragment();
                for (Fragment f : pager.getChildFragmentManager().getFragments())
                    if (type.isInstance(f) && f.getView() != null)
                        found[0] = f;
                return found[0] != null;
            }
        });
        return (T) found[0];
    }

    private void waitRows(Fragment page, final int count) throws Exception {
        final RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.recycler_view);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waiting for the first view holder as well as the count means rows are laid out
                // before row and name read them.
                return list.getAdapter().getItemCount() >= count && list.findViewHolderForAdapterPosition(0) != null;
            }
        });
    }

    private View row(Fragment page, int position) {
        return ((RecyclerView) page.getView().findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String name(Fragment page, int position) {
        return ((TextView) row(page, position).findViewById(R.id.user_name)).getText().toString();
    }

    private Callable<Boolean> visible(final View view) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getVisibility() == View.VISIBLE;
            }
        };
    }

    private Dialog waitDialog(final int childId) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && d.findViewById(childId) != null;
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    private String dialogText(final int id) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // A dialog that is hidden or lacks the view counts as not shown yet, so text from
                // an earlier, dismissed dialog is not read.
                TextView v = d == null || !d.isShowing() ? null : (TextView) d.findViewById(id);
                return v != null && v.isShown() && v.getText().length() > 0;
            }
        });
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private Button dialogButton(int which) throws Exception {
        // android.R.id.button1 is the positive button's view, so this waits for a showing dialog
        // that has one, then returns the button asked for.
        return ((AlertDialog) waitDialog(android.R.id.button1)).getButton(which);
    }

    /** The phone's contacts: one person with an email of a Zenradex user. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any query, whatever its URI or selection, gets one row holding one email column; the
            // other methods change nothing.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.DATA});
            cursor.addRow(new Object[]{"alan@zenradex.test"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void start() throws Exception {
        // setup takes the activity through create, start and resume, after which onboarding must
        // become the current screen.
        activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        screen(OnboardingFragment.class);
    }

    private void openLogin() throws Exception {
        start();
        tap(R.id.login_button);
        screen(LoginFragment.class);
    }

    private Fragment screen(final Class<?> type) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = activity.getCurrentFragment();
                return type.isInstance(f) && f.getView() != null;
            }
        });
        return activity.getCurrentFragment();
    }

    private View view(int id) {
        return activity.getCurrentFragment().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /**
     * Settling after each tap means any request it starts has been answered before the test goes
     * on.
     */
    private void tap(int id) throws Exception {
        view(id).performClick();
        settle();
    }

    private String error(int layoutId) {
        CharSequence e = ((TextInputLayout) view(layoutId)).getError();
        return e == null ? null : e.toString();
    }

    private Callable<Boolean> errorShown(final int layoutId, final int message) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares in this order so a missing error, null, is simply not a match.
                return activity.getString(message).equals(error(layoutId));
            }
        };
    }

    private String dialogMessage() throws Exception {
        return dialogText(android.R.id.message);
    }

    private void settle() throws Exception {
        // Five rounds of 100 ms, 500 ms of looper time in all, with short real sleeps, let posted
        // work and Volley's deliveries run before awaitAnswers waits for the remaining requests.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        awaitAnswers();
    }

    /** Like await, but lets the fake clock run so that posted delays pass. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten seconds of wall-clock time, half of await's limit.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
