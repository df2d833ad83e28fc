/*
 * Hosts one fragment container under a collapsing app bar made of the toolbar, a tab strip, a
 * horizontal header list and an extra header area, and reshapes them from the current
 * AppFragment's settings in syncFragmentState. Offset changes of the app bar fade the toolbar and
 * are passed on to the fragment as a page offset. Intent actions that carry a string, usually
 * numeric, and file or content URIs are turned into fragment navigation; URIs are read only after
 * storage permission is granted. A UserManager listener added in onCreate and removed in onDestroy
 * restarts the activity on logout and otherwise refreshes the notification count.
 */
package com.zenradex.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenradex.app.adapters.HeaderAdapter;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.PagerFragment;
import com.zenradex.app.fragments.ProfileLauncher;
import com.zenradex.app.fragments.challenge.ResultFragment;
import com.zenradex.app.fragments.discussion.DiscussionThreadFragment;
import com.zenradex.app.fragments.profile.HomeFragment;
import com.zenradex.app.fragments.profile.NotificationsFragment;
import com.zenradex.app.fragments.profile.OnboardingFragment;
import com.zenradex.app.fragments.profile.ProfileFragment;
import com.zenradex.app.views.HorizontalListView;
import com.zenradex.core.UserManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

public class ProfileActivity extends AppActivity {

    Runnable runnable;

    /**
     * canHandleIntentAction accepts exactly these strings; handleIntentAction then switches over
     * them.
     */
    private static final String[] acceptableIntentActions = {
            "LoadContest", "LoadDiscussion", "LoadLessonComments", "LoadProfile",
            "LoadCode", "ShowAchievement", "OpenNotifications", "CheckAchievements"};

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private AppBarLayout appbar;

    private ViewGroup headerList;
    private HorizontalListView headerListView;
    private ViewGroup headerExtra;

    /**
     * Last offset reported by the app bar: 0 when fully expanded, down to minus the total scroll
     * range when collapsed; syncFragmentState reuses it for the next fragment.
     */
    private float appbarOffset;
    /**
     * Written by syncFragmentState and read by the offset listener, so the toolbar only fades
     * while tabs are shown.
     */
    private boolean showTabs;

    private AppListeners appListeners;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getApp().initializeFromCache();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        appbar = (AppBarLayout) findViewById(R.id.app_bar_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        headerList = (ViewGroup) findViewById(R.id.header_list);
        headerListView = (HorizontalListView) findViewById(R.id.header_list_view);
        headerExtra = (ViewGroup) findViewById(R.id.header_extra);

        setSupportActionBar(toolbar);

        appbar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                float offsetNormal = offset;
                // Maps the offset to an alpha; with a scroll range of 100, offset 0 gives 1.0,
                // offset -40 gives 0.4 and offset -66.7 gives 0, so the toolbar is invisible by
                // two thirds of the range.
                offsetNormal = (offsetNormal / appBarLayout.getTotalScrollRange() * 1.5f) + 1.0f;
                toolbar.setAlpha(showTabs ? offsetNormal : 1.0f);
                appbarOffset = (float) offset;
                // Expanded (offset 0) sends minus the full range, and fully collapsed (offset
                // equal to minus the range) sends 0.
                setPageOffset(-appBarLayout.getTotalScrollRange() - appbarOffset);
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            switchToChangeTransition(tabLayout.getLayoutTransition());
            switchToChangeTransition(headerList.getLayoutTransition());
            switchToChangeTransition(headerExtra.getLayoutTransition());
        }

        // The listener must stay registered until onDestroy removes it; both calls use this same
        // instance.
        appListeners = new AppListeners();
        getApp().getUserManager().addListener(appListeners);

        // Tab index 2 is also the page that handleBackPressOnExit returns to.
        PagerFragment.storeSelection("Home", 2);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getApp().getUserManager().removeListener(appListeners);
    }

    /**
     * Flags are a bitmask; with both OFFSET_LIST and OFFSET_EXTRA set the result is the list
     * height dimension plus the extra header's measured height, which is 0 before layout or when
     * no extras are inflated.
     */
    @Override
    public int getToolbarOffset(int flags) {
        int offset = 0;

        if ((flags & OFFSET_LIST) == OFFSET_LIST)
            offset += getResources().getDimensionPixelSize(R.dimen.header_list_height);

        if ((flags & OFFSET_EXTRA) == OFFSET_EXTRA)
            offset += headerExtra.getHeight();

        return offset;
    }

    @Override
    protected void initializeApp() {
        navigateHomeOnStart();
    }

    @Override
    protected void navigateHomeOnStart() {
        // The non-short-circuit | evaluates both calls, so initializeFromCache runs even when the
        // other term already decides the result; a cache miss or an unauthenticated user forces
        // onboarding.
        boolean forceDownload = !getApp().initializeFromCache() | !getApp().getUserManager().isAuthenticated();
        boolean isEmpty = getApp().getCourseManager().getCourses() == null;
        // Courses already present are refreshed in place; missing courses force the onboarding
        // path as well.
        if (!isEmpty) {
            getApp().getCourseManager().updateCourses(null);
        } else
            forceDownload = true;

        if (forceDownload)
            navigate(new OnboardingFragment());
        else {
            // Only the non-onboarding path refreshes the profile before the base class opens the
            // home fragment.
            getApp().getUserManager().updateProfile(null);
            super.navigateHomeOnStart();
        }
    }

    @Override
    protected AppFragment createHomeFragment() {
        return new HomeFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is added on every menu creation, and onPrepareOptionsMenu hides it while no
        // user is authenticated.
        menu.add(Menu.NONE, R.id.action_profile, Menu.NONE, R.string.page_title_profile)
                .setIcon(R.drawable.tab_profile).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_profile).setVisible(getApp().getUserManager().isAuthenticated());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_profile) {
            navigate(ProfileLauncher.forUser());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void syncFragmentState(Fragment fragment) {
        // A null argument falls back to whatever the container holds now.
        if (fragment == null)
            fragment = fragmentManager.findFragmentById(R.id.container);

        int headerVisibility = View.GONE;
        HeaderAdapter headerAdapter = null;
        // For a fragment that is not an AppFragment only the header list is touched below; it is
        // hidden and cleared, and the other header views keep their previous state.
        if (fragment instanceof AppFragment) {
            AppFragment appFragment = (AppFragment) fragment;
            // Tabs and toolbar scrolling are tied to entry-point fragments with a toolbar, though
            // a PagerFragment also shows the tab strip.
            showTabs = appFragment.isEntryPoint() && appFragment.isToolbarEnabled();
            tabLayout.setVisibility(showTabs || appFragment instanceof PagerFragment ? View.VISIBLE : View.GONE);
            // The expand is animated only when tabs are shown.
            appbar.setExpanded(true, showTabs);
            appbar.setVisibility(appFragment.isToolbarEnabled() ? View.VISIBLE : View.GONE);
            // A height of 0 removes the bar's space entirely when the fragment disables the
            // toolbar.
            appbar.getLayoutParams().height = appFragment.isToolbarEnabled() ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
            headerAdapter = appFragment.getHeaderAdapter();
            // An empty name keeps the previous title.
            if (!appFragment.getName().isEmpty()) 
                getSupportActionBar().setTitle(appFragment.getName());

            AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            // With tabs the toolbar can scroll away under the content; without them the scroll
            // flag is cleared so it stays pinned.
            if (showTabs)
                toolbarLayoutParams.setScrollFlags(toolbarLayoutParams.getScrollFlags() | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
            else
                toolbarLayoutParams.setScrollFlags(toolbarLayoutParams.getScrollFlags() & ~AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);    
            
            ViewGroup.LayoutParams headerExtraLayoutParams = headerExtra.getLayoutParams();
            // inflateHeaderExtras reports whether it added content; the area collapses to height 0
            // when it did not.
            if (appFragment.inflateHeaderExtras(getLayoutInflater(), headerExtra))
                headerExtraLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            else
                headerExtraLayoutParams.height = 0;
            // Setting the params again is what makes the new height take effect.
            headerExtra.setLayoutParams(headerExtraLayoutParams);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                float elevation = appFragment.getHeaderElevation();
                // A negative fragment elevation means use the default header elevation.
                if (elevation < 0)
                    elevation = getResources().getDimension(R.dimen.header_elevation);
                appbar.setElevation(elevation);
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(!appFragment.isEntryPoint());
        }

        // headerVisibility is always GONE here, so the list shows only when the fragment supplies
        // an adapter.
        headerListView.setVisibility(headerAdapter != null ? View.VISIBLE : headerVisibility);
        headerListView.setAdapter(headerAdapter);
        if (headerAdapter != null)
            headerListView.setSelection(headerAdapter.getSelectedPosition());

        // Recomputes the page offset for the new fragment from the last known bar offset.
        setPageOffset(-appbar.getTotalScrollRange() - appbarOffset);
        getApp().hideSoftKeyboard();
    }

    @Override
    public void setTab(int position) {
        // Positions outside the current tab range, or a missing tab layout, are ignored.
        if (tabLayout != null && position >= 0 && position < tabLayout.getTabCount())
            tabLayout.getTabAt(position).select();
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Detaching first drops the previous pager; a null pager leaves the tabs detached.
        tabLayout.setupWithViewPager(null);
        if (view == null)
            return;

        if (tabLayout.getTabCount() > 0) {
            // A selection past the new adapter's end is reset before attaching; for example tab 4
            // selected with a 3-page adapter selects tab 0.
            boolean isSelectionOutOfRange = view.getAdapter() != null && tabLayout.getSelectedTabPosition() >= view.getAdapter().getCount();
            if (isSelectionOutOfRange) {
                TabLayout.Tab selectedTab = tabLayout.getTabAt(0);
                if (selectedTab != null)
                    selectedTab.select();
            }
        }

        tabLayout.setupWithViewPager(view);
        ViewPagerOnTabSelectedListener listener = new ViewPagerOnTabSelectedListener(this, view);
        // Replaces the listener installed by setupWithViewPager with the subclass below, which
        // still switches pages but also tints icons and handles reselection.
        tabLayout.setOnTabSelectedListener(listener);
        if (view.getAdapter() instanceof PagerFragment.Adapter) {
            PagerFragment.Adapter adapter = (PagerFragment.Adapter) view.getAdapter();
            int tabCount = tabLayout.getTabCount();
            for (int i = 0; i < tabCount; i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) {
                    // Custom tab views come from the adapter and start with the tab's current
                    // selected state.
                    View tabView = adapter.getTabView(i);
                    if (tabView != null) {
                        tab.setCustomView(tabView);
                        tabView.setSelected(tab.isSelected());
                    }
                }
            }

            // More than five pages, for example six, switches to a scrollable strip.
            tabLayout.setTabMode(adapter.getCount() > 5 ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);
            // The listener tints only on selection changes, so every tab is tinted once here to
            // match its initial state.
            for (int i = 0; i < tabLayout.getTabCount(); i++)
                listener.tintTabIcon(tabLayout.getTabAt(i));
        }
    }

    @Override
    protected boolean canHandleIntentAction(String action) {
        return Arrays.asList(acceptableIntentActions).contains(action);
    }

    @Override
    protected boolean handleIntentAction(String action, String data) {
        // Non-numeric or null data leaves id at 0, because parseInt throws NumberFormatException
        // for both.
        int id = 0;
        try {
            id = Integer.parseInt(data);
        } catch (NumberFormatException ignored) {
        }
        switch (action) {
            case "ShowAchievement": {
                navigate(ProfileFragment.forBadge(id));
                break;
            }
            case "LoadCode": {
                navigate(CodeManager.createFragment(data));
                break;
            }
            case "LoadDiscussion": {
                // Discussions and contests need a real id, so 0 reports the action as not handled.
                if (id == 0)
                    return false;
                navigate(DiscussionThreadFragment.create(id));
                break;
            }
            case "LoadProfile": {
                navigate(ProfileLauncher.forUser(id));
                break;
            }
            case "LoadContest": {
                if (id == 0)
                    return false;
                navigate(ResultFragment.forNotifications(id));
                break;
            }
            // Lesson comment links open the notifications list as well.
            case "LoadLessonComments":
            case "OpenNotifications": {
                navigate(new NotificationsFragment());
                break;
            }
        }

        // Any accepted action that reaches here counts as handled, including one with no case
        // above, such as CheckAchievements.
        return true;
    }

    @Override
    protected boolean handleBackPressOnExit() {
        // Back on the home fragment first returns to tab 2 and consumes the press; only from tab
        // 2, or from another fragment, does it fall through.
        Fragment fragment = fragmentManager.findFragmentById(R.id.container);
        if (fragment instanceof HomeFragment) {
            if (((HomeFragment) fragment).getPage() != 2) {
                setTab(2);
                return true;
            }
        }
        return false;
    }

    @Override
    public void setViewPagerPage(int position, String name, String tag) {
        super.setViewPagerPage(position, name, tag);
        // The title follows the pager page only for entry-point fragments.
        if (((AppFragment) fragmentManager.findFragmentById(R.id.container)).isEntryPoint())
            getSupportActionBar().setTitle(name);
    }

    private void setPageOffset(float offset) {
        Fragment fragment = fragmentManager.findFragmentById(R.id.container);
        if (fragment instanceof AppFragment)
            ((AppFragment) fragment).setPageOffset(offset);
    }

    @Override
    protected boolean handleIntentAction(String action, final Uri data) {
        // Only non-empty file or content URIs are accepted; the true returned below means handled
        // even though reading happens later in the permission callback.
        if (data.getPath().equals("")
                || !(data.getScheme().equals("file") || data.getScheme().equals("content")))
            return false;

        promptReadExternalStoragePermissions(new PermissionRequestCallback() {
            @Override
            public void onResponse(boolean granted, boolean always) {
                if (!granted)
                    return;

                String filename;
                if (data.getScheme().equals("file"))
                    filename = data.getPath().substring(data.getPath().lastIndexOf("/") + 1);
                else
                    filename = getContentName(getContentResolver(), data);

                String content = getFileContents(data);
                // The text after the last dot: "main.py" gives "py", while a name without a dot
                // yields the whole name, since lastIndexOf returns -1.
                String extension = filename != null ? filename.substring(filename.lastIndexOf(".") + 1) : null;
                // A failed read shows a generic error instead of opening the code.
                if (content == null) {
                    MessageDialog.showUnknownErrorDialog(ProfileActivity.this, getSupportFragmentManager());
                    return;
                }
                navigate(CodeManager.createFragmentWithCode(content, extension));
            }
        });
        return true;
    }

    /**
     * Reads the stream line by line and appends "\n" after each line, so the result always ends
     * with a newline and "\r\n" endings become "\n". Any exception turns the result into null; a
     * missing file leaves the stream null, the reader constructor then throws, and the catch
     * returns null.
     */
    private String getFileContents(Uri uri) {
        String data = "";
        try {
            InputStream stream = null;
            File file = new File(uri.getPath());
            if (uri.getScheme().equals("file")) {
                if (file.exists())
                    stream = new FileInputStream(file);
            } else if (uri.getScheme().equals("content"))
                stream = getContentResolver().openInputStream(uri);

            InputStreamReader reader = new InputStreamReader(stream);
            BufferedReader bufferedReader = new BufferedReader(reader);
            String line;
            while ((line = bufferedReader.readLine()) != null)
                data += line + "\n";

            //noinspection ConstantConditions
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
            data = null;
        }
        return data;
    }

    /**
     * Keeps the base pager switching and adds icon tinting and scroll-to-top on reselection.
     */
    private class ViewPagerOnTabSelectedListener extends TabLayout.ViewPagerOnTabSelectedListener {

        private Context context;

        public ViewPagerOnTabSelectedListener(Context context, ViewPager viewPager) {
            super(viewPager);
            this.context = context;
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            super.onTabSelected(tab);
            tintTabIcon(tab, true);
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            super.onTabReselected(tab);
            // Reselecting a tab while a PagerFragment is showing scrolls it back to the top.
            AppFragment fragment = getCurrentAppFragment();
            if (fragment instanceof PagerFragment) {
                fragment.scrollToTop();
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            super.onTabUnselected(tab);
            tintTabIcon(tab, false);
        }

        public void tintTabIcon(TabLayout.Tab tab) {
            tintTabIcon(tab, tab.isSelected());
        }

        /**
         * Uses the tab's own icon, or else the ImageView with id tab_icon in its custom view;
         * SRC_IN recolours the icon while keeping its shape, white when selected and
         * white_overlay_9 otherwise.
         */
        private void tintTabIcon(TabLayout.Tab tab, boolean selected) {
            Drawable icon = tab.getIcon();
            if (icon == null) {
                View tabView = tab.getCustomView();
                if (tabView != null) {
                    ImageView imageView = (ImageView) tabView.findViewById(R.id.tab_icon);
                    icon = imageView.getDrawable();
                }
            }
            if (icon != null) {
                icon.setColorFilter(ContextCompat.getColor(context, selected ? R.color.white : R.color.white_overlay_9), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Queries all columns of the URI and reads DISPLAY_NAME from the first row; a null cursor or
     * an absent column gives null.
     */
    public static String getContentName(ContentResolver resolver, Uri uri){
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor == null)
            return null;
        cursor.moveToFirst();
        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        String name = nameIndex >= 0 ? cursor.getString(nameIndex) : null;
        cursor.close();
        return name;
    }

    /**
     * All three header views move by the same shift; negative values move them up.
     */
    @Override
    public void setHeaderShift(float shift) {
        headerExtra.setTranslationY(shift);
        headerList.setTranslationY(shift);
        tabLayout.setTranslationY(shift);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Elevation fades with the hidden part; with tab 48, list 56 and extra 0 pixels high,
            // max is 104, a shift of -52 gives factor 0.5, and -104 or less gives 0.
            float maxTranslation = tabLayout.getHeight() + headerList.getHeight() + headerExtra.getHeight();
            float currentTranslation = maxTranslation + shift;
            if (maxTranslation > 0) {
                float factor = currentTranslation / maxTranslation;
                // Clamps the factor to the range 0 to 1, so positive shifts never raise elevation
                // above its full value.
                factor = factor > 1 ? 1 : factor < 0 ? 0 : factor;
                headerExtra.setElevation(getResources().getDimension(R.dimen.header_extra_elevation) * factor);
                headerList.setElevation(getResources().getDimension(R.dimen.header_extra_elevation) * factor);
                tabLayout.setElevation(getResources().getDimension(R.dimen.header_elevation) * factor);
                toolbar.setElevation(getResources().getDimension(R.dimen.header_elevation) * factor);
            }
        }
    }

    private class AppListeners implements UserManager.Listener {

        @Override
        public void onStateChanged(UserManager manager, int state) {
            // On logout the activity replaces itself with a fresh instance, which starts over
            // through the onboarding check; any other state only refreshes the notification count.
            if (state == UserManager.STATE_LOGGED_OUT) {
                ProfileActivity.this.finish();
                startActivity(new Intent(ProfileActivity.this, ProfileActivity.class));
            } else {
                getApp().getNotificationManager().updateCount();
            }
        }
    }
}
