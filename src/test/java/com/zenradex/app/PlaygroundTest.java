/*
 * Robolectric tests that drive ProfileActivity through sign-in, the list of saved codes, the
 * playground pager with its editor and output pages, and opening codes from a link or from a file
 * shared by another app. The activity field is the shared state: signIn and the tests that build
 * the activity directly set it, and every helper that finds fragments or tabs reads it. Nothing
 * blocks on background work. Each check polls, either through await from ServerTest or in its own
 * loop, while idle moves the main looper forward in small steps and sleeps briefly between them.
 */
package com.zenradex.app;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenradex.ServerTest;
import com.zenradex.app.fragments.playground.CodeEditorFragment;
import com.zenradex.app.fragments.playground.CodeOutputFragment;
import com.zenradex.app.fragments.playground.CodesFragment;
import com.zenradex.app.fragments.playground.PlaygroundPagerFragment;
import com.zenradex.app.fragments.profile.HomeFragment;
import com.zenradex.app.fragments.profile.OnboardingFragment;
import com.zenradex.app.fragments.profile.follow.FollowFragment;
import com.zenradex.app.views.LoadingView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaygroundTest extends ServerTest {

    /**
     * Reassigned by signIn and by each test that builds its own activity, so a test must set it
     * before calling codes, tab, newCode or waitForEditor.
     */
    private ProfileActivity activity;

    @Test
    public void browseFilterSearchRenameAndDeleteMyCodes() throws Exception {
        // After sign-in the list must hold at least these four names; containsAll does not check
        // their order.
        final CodesFragment codes = signIn("ada@zenradex.test", "lovelace1");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return names(codes).containsAll(Arrays.asList("Fibonacci", "Counting loops", "Factorial", "Hello C"));
            }
        });
        // Scratch must not be in the first list, yet it appears once the filter spinner is at
        // position 3.
        assertFalse(names(codes).contains("Scratch"));

        ((Spinner) codes.getView().findViewById(R.id.language_spinner)).setSelection(2);
        // With language spinner position 2, the list must show Factorial and nothing else; waitFor
        // compares the whole list in order.
        waitFor(codes, "Factorial");
        ((Spinner) codes.getView().findViewById(R.id.language_spinner)).setSelection(0);
        ((SearchView) codes.getView().findViewById(R.id.search_view)).setQuery("fib", true);
        waitFor(codes, "Fibonacci");
        ((SearchView) codes.getView().findViewById(R.id.search_view)).setQuery("", true);
        ((Spinner) codes.getView().findViewById(R.id.filter_spinner)).setSelection(3);
        // With the search cleared and the filter at position 3, exactly two rows must show,
        // Scratch above Counting loops.
        waitFor(codes, "Scratch", "Counting loops");

        row(codes, "Scratch").findViewById(R.id.menu_button).performClick();
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_rename));
        AlertDialog rename = dialog();
        ((EditText) rename.findViewById(R.id.input_text)).setText(" ");
        rename.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(rename.isShowing());
        ((EditText) rename.findViewById(R.id.input_text)).setText("Greeter");
        rename.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The renamed row keeps its place above Counting loops.
        waitFor(codes, "Greeter", "Counting loops");

        row(codes, "Greeter").findViewById(R.id.menu_button).performClick();
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_delete));
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(codes, "Counting loops");
        awaitAnswers(); // the delete is done on the server too
        ((Spinner) codes.getView().findViewById(R.id.filter_spinner)).setSelection(1);
        awaitAnswers();
        ((Spinner) codes.getView().findViewById(R.id.filter_spinner)).setSelection(3);
        waitFor(codes, "Counting loops");

        row(codes, "Counting loops").performClick();
        // Tapping a row opens the playground with that code's text in the first editor.
        waitForEditor("for i in range(1, 6):");
        run(editor(activity.getCurrentFragment(), 0));
        waitForOutput(activity.getCurrentFragment(), "Line 1\nLine 2\nLine 3\nLine 4\nLine 5\n");
    }

    @Test
    public void writeAndRunPythonCode() throws Exception {
        // Picker item 0 starts a new code with a one-line Hello World template in editor page 0.
        PlaygroundPagerFragment playground = newCode(signIn("alan@zenradex.test", "enigma42"), 0);
        EditText editor = editor(playground, 0);
        assertEquals("print(\"Hello, World!\")\n", editor.getText().toString());

        editor.setText("for i in range(3):\n    print(i * 7)\n");
        // Highlighting needs looper time after the text changes, so 500 ms pass before the spans
        // are read.
        idle(500);
        // At least one colour span must cover the first three characters, here the word for.
        assertTrue(editor.getText().getSpans(0, 3, ForegroundColorSpan.class).length > 0);
        run(editor);
        // range(3) with i * 7 gives 0, 7 and 14, one per line.
        waitForOutput(playground, "0\n7\n14\n");

        // The first tab is selected again before the next edit, because the previous wait needed
        // the output text to be on screen.
        tab(0);
        editor.setText("print(1 / 0)\n");
        run(editor);
        waitForOutput(playground, "ZeroDivisionError: division by zero");

        tab(0);
        editor.setText("print('Hi, ' + input() + '!')\n");
        run(editor);
        // The code calls input(), so running it opens a dialog; its text becomes the value that
        // input() returns.
        AlertDialog input = dialog();
        ((EditText) input.findViewById(R.id.input_text)).setText("Alan");
        input.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitForOutput(playground, "Hi, Alan!");

        // Back with unsaved edits asks first. The negative button, labelled Don't save, leaves the
        // playground for the codes list.
        activity.onBackPressed();
        AlertDialog leave = dialog();
        assertEquals("Don't save", leave.getButton(Dialog.BUTTON_NEGATIVE).getText().toString());
        leave.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        codes();
    }

    @Test
    public void saveSaveAsShareAndLeaveWithChanges() throws Exception {
        PlaygroundPagerFragment playground = newCode(signIn("grace@zenradex.test", "cobol1959"), 0);
        EditText editor = editor(playground, 0);
        editor.setText("print(2 ** 10)\n");

        // Sharing a code that was never saved first asks to save it. Its positive button leads to
        // the save dialog, where the public switch starts on.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        AlertDialog save = dialog();
        ((EditText) save.findViewById(R.id.input_text)).setText("Powers");
        assertTrue(((SwitchCompat) save.findViewById(R.id.public_switch)).isChecked());
        save.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(playground.getCodeManager(), "Powers");

        shadowOf(activity).clickMenuItem(R.id.action_share);
        // The share starts a chooser, so the text intent is the EXTRA_INTENT inside the started
        // intent.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(
                "https://www.zenradex.com/playground/" + playground.getCodeManager().getPublicId() + "/"));
        // The public id is kept so the Save as step can show that a new code was made.
        String firstId = playground.getCodeManager().getPublicId();

        shadowOf(activity).clickMenuItem(R.id.action_save_as);
        save = dialog();
        ((EditText) save.findViewById(R.id.input_text)).setText("Powers 2");
        ((SwitchCompat) save.findViewById(R.id.public_switch)).setChecked(false);
        save.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(playground.getCodeManager(), "Powers 2");
        // Save as gives the copy its own public id.
        assertFalse(firstId.equals(playground.getCodeManager().getPublicId()));

        editor.setText("print(3 ** 10)\n");
        activity.onBackPressed();
        // Don't save drops the 3 ** 10 edit, so the saved codes keep their 2 ** 10 text.
        dialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        final CodesFragment codes = codes();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return names(codes).contains("Powers");
            }
        });
        ((Spinner) codes.getView().findViewById(R.id.filter_spinner)).setSelection(3);
        // Filter position 3 lists all four of this user's codes, the newest first.
        waitFor(codes, "Powers 2", "Powers", "Factorial", "Button page");
        ((Spinner) codes.getView().findViewById(R.id.filter_spinner)).setSelection(1);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return names(codes).contains("Powers") && names(codes).contains("Fibonacci");
            }
        });
        // Filter position 1 shows Powers but not Powers 2, the copy saved with the public switch
        // off.
        assertFalse(names(codes).contains("Powers 2"));
    }

    @Test
    public void webCodeRendersHtmlCssAndJs() throws Exception {
        // Picker item 8 makes a web code with four tabs: HTML, CSS and script editors, then the
        // output page.
        PlaygroundPagerFragment playground = newCode(signIn("linus@zenradex.test", "penguin91"), 8);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        assertEquals(4, tabs.getTabCount());
        assertEquals("CSS", tabs.getTabAt(1).getText().toString());
        tab(1);
        editor(playground, 1).setText("h1 { color: red; }");
        tab(2);
        editor(playground, 2).setText("document.title = 'Hi';");
        tab(3);
        WebView web = (WebView) output(playground).getView().findViewById(R.id.code_output_web);
        assertTrue(web.isShown());
        // The rendered page puts the CSS in a style block just before </head> and the script just
        // before </body>.
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<style>\nh1 { color: red; }\n</style>\n</head>"));
        assertTrue(page, page.contains("<script>\ndocument.title = 'Hi';\n</script>\n</body>"));

        shadowOf(activity).clickMenuItem(R.id.action_save);
        AlertDialog save = dialog();
        ((EditText) save.findViewById(R.id.input_text)).setText("Red title");
        save.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(playground.getCodeManager(), "Red title");
        // Saving this web code gives a public id that starts with W, like the linked web code
        // WGraceWeb1 opened later.
        assertTrue(playground.getCodeManager().getPublicId().startsWith("W"));
    }

    @Test
    public void openCodeFromLinkAndFileFromAnotherApp() throws Exception {
        signIn("alan@zenradex.test", "enigma42");
        // The LoadCode action with an actionId opens that code by public id; the user signed in
        // above.
        activity = Robolectric.buildActivity(ProfileActivity.class, new Intent()
                .putExtra("action", "LoadCode").putExtra("actionId", "WGraceWeb1")).setup().get();
        waitForEditor("<button id=\"b\">Click</button>");
        assertEquals(4, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
        assertEquals("button { color: teal; }", editor(activity.getCurrentFragment(), 1).getText().toString());

        activity = Robolectric.buildActivity(ProfileActivity.class, new Intent()
                .putExtra("action", "LoadCode").putExtra("actionId", "AdaScratch")).setup().get();
        final PlaygroundPagerFragment playground = (PlaygroundPagerFragment) activity.getCurrentFragment();
        // No editor text arrives for AdaScratch; the test waits until the loading view of editor
        // page 0 reports mode 2.
        await(new Callable<Boolean>() {
            public Boolean call() {
                CodeEditorFragment editor = child(playground, CodeEditorFragment.class, 0);
                return editor != null && ((LoadingView) editor.getView().findViewById(R.id.loading_view)).getMode() == 2;
            }
        });
        assertTrue(shown(child(playground, CodeEditorFragment.class, 0).getView(), "This code is private or no longer exists."));

        Intent view = sharedFile("content://files.example/shared/hello.rb", "puts 40 + 2\n", "hello.rb");
        // The view intent must resolve to an activity of the app, so the manifest must accept
        // text/plain content URIs.
        assertNotNull(app().getPackageManager().resolveActivity(view, 0));
        activity = Robolectric.buildActivity(ProfileActivity.class, view).setup().get();
        waitForEditor("puts 40 + 2\n");
        // The language is taken from the .rb extension of the shared file's display name.
        assertEquals("rb", ((PlaygroundPagerFragment) activity.getCurrentFragment()).getCodeManager().getLanguage());
    }

    @Test
    public void openFileFromAnAppThatGivesNoName() throws Exception {
        // The cursor for this URI has no display name column, and the content must still load into
        // the editor.
        activity = Robolectric.buildActivity(ProfileActivity.class, sharedFile("content://files.example/shared/42", "print(6 * 7)\n", null)).setup().get();
        waitForEditor("print(6 * 7)\n");
    }

    // ---------------------------------------------------------------- helpers

    /** The view intent of a file another app shares by a content URI; its provider gives that name, or no name column. */
    private static Intent sharedFile(String uri, String content, final String name) throws Exception {
        // Registers the file's bytes and a one-row cursor with the shadow content resolver, so a
        // query and an open of this URI both succeed.
        Uri file = Uri.parse(uri);
        shadowOf(app().getContentResolver()).registerInputStream(file, new ByteArrayInputStream(content.getBytes("UTF-8")));
        shadowOf(app().getContentResolver()).setCursor(file, new BaseCursor() {
            // Returns true with no rows behind it, so the reader always finds a first row.
            public boolean moveToFirst() {
                return true;
            }

            public int getColumnIndex(String column) {
                // Index 0 only for DISPLAY_NAME and only when a name was given; otherwise -1, as
                // for a provider that has no name column.
                return name != null && column.equals(OpenableColumns.DISPLAY_NAME) ? 0 : -1;
            }

            public String getString(int column) {
                // Returns the name whatever the column, since index 0 is the only one ever handed
                // out.
                return name;
            }

            public void close() {
            }
        });
        // The read permission is granted ahead of time, so opening the file does not depend on a
        // permission prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return new Intent(Intent.ACTION_VIEW).setDataAndType(file, "text/plain");
    }

    /**
     * Follows the screens in order: onboarding, the login form, the follow suggestions, then home.
     * Each step waits for the fragment it needs before clicking.
     */
    private CodesFragment signIn(String email, String password) throws Exception {
        activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getCurrentFragment() instanceof OnboardingFragment;
            }
        });
        activity.getCurrentFragment().getView().findViewById(R.id.login_button).performClick();
        idle(100);
        View login = activity.getCurrentFragment().getView();
        ((EditText) login.findViewById(R.id.input_email)).setText(email);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Moves the looper inside the poll, so the login reply can reach the UI between
                // checks.
                idle(50);
                return activity.getCurrentFragment() instanceof FollowFragment;
            }
        });
        activity.getCurrentFragment().getView().findViewById(R.id.button_continue).performClick();
        idle(100);
        return codes();
    }

    private CodesFragment codes() throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getCurrentFragment() instanceof HomeFragment;
            }
        });
        // The codes list is the home pager's page at position 0.
        return child(activity.getCurrentFragment(), CodesFragment.class, 0);
    }

    /**
     * The fab opens a language picker; the item at that index picks the language. After the pager
     * shows, 100 ms more let its pages create their views.
     */
    private PlaygroundPagerFragment newCode(CodesFragment codes, int language) throws Exception {
        codes.getView().findViewById(R.id.fab).performClick();
        idle(50);
        AlertDialog picker = dialog();
        picker.getListView().performItemClick(null, language, language);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getCurrentFragment() instanceof PlaygroundPagerFragment;
            }
        });
        idle(100);
        return (PlaygroundPagerFragment) activity.getCurrentFragment();
    }

    private EditText editor(Fragment playground, int index) {
        // Index is the pager position, as read by child; it throws if that page has no view yet.
        return (EditText) child(playground, CodeEditorFragment.class, index).getView().findViewById(R.id.code_editor);
    }

    private CodeOutputFragment output(Fragment playground) {
        // Position -1 takes the first output page found, whatever its position.
        return child(playground, CodeOutputFragment.class, -1);
    }

    /**
     * The run button is found through the editor's parent, so it must sit in the same page layout
     * as the editor.
     */
    private void run(EditText editor) {
        ((View) editor.getParent()).findViewById(R.id.code_run_button).performClick();
    }

    private void tab(int index) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(index).select();
        idle(100);
    }

    /**
     * Passes only when the output text view is shown and contains the text. An exact match is not
     * needed, so error traces can be checked by their last line.
     */
    private void waitForOutput(final Fragment playground, final String text) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                TextView output = (TextView) output(playground).getView().findViewById(R.id.code_output_text);
                return output.isShown() && output.getText().toString().contains(text);
            }
        });
    }

    private void waitForEditor(final String text) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                Fragment fragment = activity.getCurrentFragment();
                // child is checked for null before editor() runs, because editor() would throw on
                // a page that has no view yet.
                return fragment instanceof PlaygroundPagerFragment && child(fragment, CodeEditorFragment.class, 0) != null
                        && editor(fragment, 0).getText().toString().startsWith(text) && editor(fragment, 0).isShown();
            }
        });
    }

    private void waitFor(final CodeManager code, final String name) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Counts the code as saved once the name matches, it has a public id and there are
                // no unsaved changes.
                return name.equals(code.getName()) && code.getPublicId() != null && !code.hasChanges();
            }
        });
    }

    /** Waits until the list shows exactly these code names, in this order. */
    private void waitFor(final CodesFragment codes, final String... names) throws Exception {
        // Polls for up to 20 seconds. On timeout the failure message shows the names the list had
        // at that moment.
        long end = System.currentTimeMillis() + 20000;
        while (!names(codes).equals(Arrays.asList(names))) {
            assertTrue("list shows " + names(codes), System.currentTimeMillis() < end);
            idle(20);
        }
    }

    private static List<String> names(CodesFragment codes) {
        RecyclerView list = (RecyclerView) codes.getView().findViewById(R.id.recycler_view);
        // A RecyclerView gets no layout pass of its own here, so it is measured and laid out at
        // 480 by 4000 pixels to create rows. Rows below 4000 pixels are not counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.code_name);
            // Only rows with a code_name view count, so any other row types are skipped.
            if (name != null)
                names.add(name.getText().toString());
        }
        return names;
    }

    private static boolean shown(View view, String text) {
        // isShown also needs every ancestor to be visible. The match is exact and the search goes
        // depth first through all children.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text))
            return true;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                if (shown(((android.view.ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    private static View row(CodesFragment codes, String name) {
        // Reads the rows from the last layout without measuring again, so it relies on an earlier
        // names call, such as the one inside waitFor.
        RecyclerView list = (RecyclerView) codes.getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.code_name);
            if (text != null && text.getText().toString().equals(name))
                return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    /** The page fragment of that type at that pager position (-1: any). */
    private static <T extends Fragment> T child(Fragment parent, Class<T> type, int position) {
        for (Fragment fragment : parent.getChildFragmentManager().getFragments()) {
            // A fragment without arguments, or without page_position, counts as position 0.
            int at = fragment.getArguments() == null ? 0 : fragment.getArguments().getInt("page_position", 0);
            // Skips pages whose view is not created yet, so the result is the first created match
            // in the manager's order.
            if (type.isInstance(fragment) && fragment.getView() != null && (position == -1 || at == position))
                return type.cast(fragment);
        }
        return null;
    }

    private static AlertDialog dialog() {
        // Runs the looper for 50 ms first, so a dialog that a click just opened is already
        // showing.
        idle(50);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void idle(long millis) {
        // Each 10 ms step of looper time is followed by a 2 ms real sleep, which gives background
        // threads time to answer. Steps round up: idle(25) runs 3 steps, 30 ms of looper time.
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // The interrupt is rethrown unchecked, so idle can be called inside Callable
                // bodies that declare no exceptions.
                throw new RuntimeException(e);
            }
        }
    }
}
