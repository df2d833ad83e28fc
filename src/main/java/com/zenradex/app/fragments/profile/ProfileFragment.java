/*
 * Shows a user's profile header with a pager of six tabs. The user id comes from the arguments; an
 * id of 0 or no id means the signed-in user. For that user, the cached profile from `UserManager`
 * is used, profile updates and notification counts are listened to, and the options menu is shown.
 * Other users are fetched with a "Profile/GetProfile" request. Every load or update rebinds the
 * header and forwards the profile to listeners registered through `addListener`. Following is
 * applied at once and reverted if the request fails.
 */
package com.zenradex.app.fragments.profile;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.fragments.PagerFragment;
import com.zenradex.app.fragments.discussion.DiscussionFragment;
import com.zenradex.app.fragments.playground.CodesFragment;
import com.zenradex.app.fragments.profile.follow.AddFriendsFragment;
import com.zenradex.app.fragments.profile.follow.FollowersFragment;
import com.zenradex.app.fragments.profile.settings.ChangePasswordFragment;
import com.zenradex.app.fragments.profile.settings.EditProfileFragment;
import com.zenradex.core.ImageManager;
import com.zenradex.core.NotificationManager;
import com.zenradex.core.UserManager;
import com.zenradex.core.models.IUserItem;
import com.zenradex.core.models.Profile;
import com.zenradex.core.models.User;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ProfileResult;
import com.zenradex.core.web.ServiceResult;

import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends AppFragment implements UserManager.ProfileListener, View.OnClickListener,
        PagerFragment.BadgeProvider, NotificationManager.CountListener {

    public static final String ARG_ID = "id";
    public static final String ARG_NAME = "name";
    public static final String ARG_HAS_AVATAR = "hasAvatar";
    public static final String ARG_AVATAR_URL = "avatarUrl";
    /**
     * Makes the pager open on the badges tab and passes the id to `BadgesFragment`.
     */
    public static final String ARG_BADGE_ID = "badge_id";

    /**
     * Position of `BadgesFragment` in `PagesAdapter`, used both for the first page and in
     * `getItem`.
     */
    private static final int PAGE_BADGES = 1;

    /**
     * Each menu id also serves as its order in the menu.
     */
    private static final int MENU_EDIT = 1;
    private static final int MENU_PASSWORD = 2;
    private static final int MENU_FRIENDS = 3;
    private static final int MENU_NOTIFICATIONS = 4;
    private static final int MENU_COURSES = 5;
    private static final int MENU_LOGOUT = 6;

    /**
     * An id of 0 means no id was given, and `onCreate` replaces it with the signed-in user's id.
     */
    private int userId;
    private String initialName;
    private boolean initialHasAvatar;
    private String initialAvatarUrl;
    /**
     * A value of -1 means no badge is selected.
     */
    private int badgeId = -1;

    /**
     * Stays null until a load succeeds, except for the signed-in user's profile, which starts from
     * `UserManager`'s cached profile.
     */
    private Profile profile;
    /**
     * Prevents overlapping loads; it is cleared when the response arrives.
     */
    private boolean isLoading;
    private List<UserManager.ProfileListener> listeners = new ArrayList<>();

    private AppBarLayout appBar;
    private ImageView avatarView;
    private TextView nameText;
    private TextView levelText;
    private TextView detailsText;
    private Button followButton;
    /**
     * Each `bindHeader` bumps and captures this number, so that only the newest avatar callback
     * sets the image. For example, two binds give 1 and then 2, and a late callback holding 1 is
     * ignored.
     */
    private int avatarRequest;
    private PagerFragment.BadgeListener badgeListener;

    /**
     * No avatar URL is passed, so the avatar request gets a null URL until the profile loads.
     */
    public static ProfileFragment forUser(IUserItem item) {
        return withArgs(new BundleBuilder()
                .putInt(ARG_ID, item.getUserId())
                .putString(ARG_NAME, item.getName())
                .putBoolean(ARG_HAS_AVATAR, item.hasAvatar())
                .toBundle());
    }

    public static ProfileFragment forUser(User user) {
        return withArgs(new BundleBuilder()
                .putInt(ARG_ID, user.getId())
                .putString(ARG_NAME, user.getName())
                .putBoolean(ARG_HAS_AVATAR, user.hasAvatar())
                .putString(ARG_AVATAR_URL, user.getAvatarUrl())
                .toBundle());
    }

    /**
     * Only the id is passed, so the name is blank until the profile loads.
     */
    public static ProfileFragment forUser(int id) {
        return withArgs(new BundleBuilder()
                .putInt(ARG_ID, id)
                .toBundle());
    }

    /**
     * Passes no user id, so this opens the signed-in user's profile on the badges tab.
     */
    public static ProfileFragment forBadge(int badgeId) {
        return withArgs(new BundleBuilder()
                .putInt(ARG_BADGE_ID, badgeId)
                .toBundle());
    }

    public static ProfileFragment forBadge(User user, int badgeId) {
        ProfileFragment fragment = forUser(user);
        // Adds to the `Bundle` already set through `withArgs` before the fragment is attached.
        fragment.getArguments().putInt(ARG_BADGE_ID, badgeId);
        return fragment;
    }

    private static ProfileFragment withArgs(Bundle args) {
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_profile);

        Bundle args = getArguments();
        if (args != null) {
            userId = args.getInt(ARG_ID, 0);
            initialName = args.getString(ARG_NAME);
            initialHasAvatar = args.getBoolean(ARG_HAS_AVATAR, false);
            initialAvatarUrl = args.getString(ARG_AVATAR_URL);
            badgeId = args.getInt(ARG_BADGE_ID, -1);
        }
        // Falls back to the signed-in user.
        if (userId == 0)
            userId = getApp().getUserManager().getId();

        if (isOwnProfile()) {
            profile = getApp().getUserManager().getProfile();
            getApp().getUserManager().addListener(this);
            getApp().getNotificationManager().addCountListener(this);
        }
        // The options menu is shown only for the signed-in user's profile.
        setHasOptionsMenu(isOwnProfile());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getApp().getUserManager().removeListener(this);
        getApp().getNotificationManager().removeCountListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_profile, container, false);
        appBar = (AppBarLayout) view.findViewById(R.id.profile_appbar);
        avatarView = (ImageView) view.findViewById(R.id.profile_avatar);
        nameText = (TextView) view.findViewById(R.id.profile_name);
        levelText = (TextView) view.findViewById(R.id.profile_level);
        detailsText = (TextView) view.findViewById(R.id.profile_details);
        followButton = (Button) view.findViewById(R.id.profile_follow_button);
        followButton.setOnClickListener(this);
        avatarView.setOnClickListener(this);

        ViewPager pager = (ViewPager) view.findViewById(R.id.profile_pager);
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(new PagesAdapter(getChildFragmentManager()));
        ((TabLayout) view.findViewById(R.id.profile_tabs)).setupWithViewPager(pager);
        // Jumps to badges only on first creation, so that on a restore the pager is left as it
        // was.
        if (badgeId != -1 && savedInstanceState == null)
            pager.setCurrentItem(PAGE_BADGES);

        // Fills the header from the profile, or from the initial arguments until one loads.
        bindHeader();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reads as `profile == null || (isOwnProfile() && savedInstanceState == null)`. It loads
        // whenever nothing is shown, and refreshes the signed-in user's cached profile on first
        // creation.
        if (profile == null || isOwnProfile() && savedInstanceState == null)
            load();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Bumping the counter invalidates avatar callbacks still in flight for the destroyed view.
        avatarRequest++;
        appBar = null;
        avatarView = null;
        nameText = null;
        levelText = null;
        detailsText = null;
        followButton = null;
    }

    private boolean isOwnProfile() {
        return userId == getApp().getUserManager().getId();
    }

    public Profile getProfile() {
        return profile;
    }

    public void addListener(UserManager.ProfileListener listener) {
        // Duplicates are ignored.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(UserManager.ProfileListener listener) {
        listeners.remove(listener);
    }

    public void collapseHeader() {
        if (appBar != null)
            appBar.setExpanded(false, true);
    }

    /**
     * On success, a non-null profile from the response replaces the current one. For the signed-in
     * user, a missing profile falls back to `UserManager`'s profile. `onProfileLoaded` runs even
     * on failure, so the header and listeners always get the current, possibly null, profile.
     */
    public void load() {
        if (isLoading)
            return;
        isLoading = true;
        Response.Listener<ProfileResult> listener = new Response.Listener<ProfileResult>() {
            @Override
            public void onResponse(ProfileResult response) {
                isLoading = false;
                if (response.isSuccessful()) {
                    Profile loaded = response.getProfile();
                    if (loaded == null && isOwnProfile())
                        loaded = getApp().getUserManager().getProfile();
                    if (loaded != null)
                        profile = loaded;
                }
                onProfileLoaded();
            }
        };
        // For the signed-in user, the notification count is also refreshed and `UserManager` does
        // the fetch.
        if (isOwnProfile()) {
            getApp().getNotificationManager().updateCount();
            getApp().getUserManager().updateProfile(listener);
        } else {
            getApp().getWebService().request(ProfileResult.class, "Profile/GetProfile",
                    ParamMap.create().add("id", userId), listener);
        }
    }

    // the tab's badge: one's unseen notifications
    @Override
    public int getBadgeCount() {
        return isOwnProfile() ? getApp().getNotificationManager().getCount() : 0;
    }

    @Override
    public void setBadgeListener(PagerFragment.BadgeListener listener) {
        badgeListener = listener;
    }

    @Override
    public void onCountChanged(int count) {
        // Pushes the new count to the pager, if one has registered.
        if (badgeListener != null)
            badgeListener.onBadgeChanged(this, count);
    }

    @Override
    public void onProfileUpdated(Profile updated) {
        // Updates from `UserManager` are applied only on the signed-in user's profile.
        if (updated == null || !isOwnProfile())
            return;
        profile = updated;
        onProfileLoaded();
    }

    private void onProfileLoaded() {
        bindHeader();
        // Iterates over a copy so listeners may add or remove themselves during the callback.
        for (UserManager.ProfileListener listener : new ArrayList<>(listeners))
            listener.onProfileUpdated(profile);
    }

    private void bindHeader() {
        // Does nothing while no view exists; `nameText` is null before `onCreateView` and after
        // `onDestroyView`.
        if (nameText == null)
            return;

        // Prefers the loaded name, then the name from the arguments, then an empty string.
        String name = profile != null ? profile.getName() : initialName;
        nameText.setText(name != null ? name : "");
        if (profile != null) {
            levelText.setText(getString(R.string.profile_level_xp_format, profile.getLevel(), profile.getXp()));
            detailsText.setText(getString(R.string.profile_followers_format, profile.getFollowers(), profile.getFollowing()));
            levelText.setVisibility(View.VISIBLE);
            detailsText.setVisibility(View.VISIBLE);
        } else {
            levelText.setVisibility(View.INVISIBLE);
            detailsText.setVisibility(View.INVISIBLE);
        }

        // The follow button appears only for other users, and only once their profile has loaded.
        boolean canFollow = profile != null && !isOwnProfile();
        followButton.setVisibility(canFollow ? View.VISIBLE : View.GONE);
        if (canFollow)
            followButton.setText(profile.isFollowing() ? R.string.profile_following : R.string.profile_follow);

        boolean hasAvatar = profile != null ? profile.hasAvatar() : initialHasAvatar;
        String avatarUrl = profile != null ? profile.getAvatarUrl() : initialAvatarUrl;
        final int request = ++avatarRequest;
        if (hasAvatar) {
            getApp().getImageManager().getAvatar(userId, avatarUrl, new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap bitmap) {
                    // Applies only a non-null bitmap from the newest request, and only while a
                    // view exists.
                    if (bitmap != null && request == avatarRequest && avatarView != null)
                        avatarView.setImageBitmap(bitmap);
                }
            });
        } else {
            // Shows the placeholder drawable when the user has no avatar.
            avatarView.setImageResource(R.drawable.no_avatar);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_follow_button:
                toggleFollow();
                break;
            case R.id.profile_avatar:
                // Avatar clicks open profile editing only on the signed-in user's profile.
                if (isOwnProfile())
                    navigate(new EditProfileFragment());
                break;
        }
    }

    private void toggleFollow() {
        if (!getApp().getUserManager().isAuthenticated()) {
            // A signed-out user is sent to login instead of following.
            navigate(LoginFragment.createBackStackAware());
            return;
        }
        // `profile` is non-null here because the button is visible only when a profile is loaded.
        // Capturing `target` makes the rollback hit the same object even if `profile` is replaced
        // meanwhile.
        final Profile target = profile;
        final boolean follow = !target.isFollowing();
        // The change is shown before the request; a failed response reverts it and shows a toast
        // if the fragment is alive.
        applyFollow(target, follow);
        getApp().getWebService().request(ServiceResult.class, follow ? "Profile/Follow" : "Profile/Unfollow",
                ParamMap.create().add("id", target.getId()), new Response.Listener<ServiceResult>() {
                    @Override
                    public void onResponse(ServiceResult response) {
                        if (!response.isSuccessful()) {
                            applyFollow(target, !follow);
                            if (isAlive())
                                Toast.makeText(getContext(), R.string.snackbar_no_connection, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void applyFollow(Profile target, boolean follow) {
        target.setIsFollowing(follow);
        // Adjusts the follower count by one and never lets it go below zero, e.g. 0 followers and
        // an unfollow gives max(0, -1) = 0.
        target.setFollowers(Math.max(0, target.getFollowers() + (follow ? 1 : -1)));
        bindHeader();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(Menu.NONE, MENU_EDIT, 1, R.string.page_title_edit_profile);
        menu.add(Menu.NONE, MENU_PASSWORD, 2, R.string.page_title_settings_password);
        menu.add(Menu.NONE, MENU_FRIENDS, 3, R.string.profile_find_friends);
        menu.add(Menu.NONE, MENU_NOTIFICATIONS, 4, R.string.page_title_notifications);
        menu.add(Menu.NONE, MENU_COURSES, 5, R.string.page_title_manage_courses);
        menu.add(Menu.NONE, MENU_LOGOUT, 6, R.string.action_logout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_EDIT:
                navigate(new EditProfileFragment());
                return true;
            case MENU_PASSWORD:
                navigate(new ChangePasswordFragment());
                return true;
            case MENU_FRIENDS:
                navigate(new AddFriendsFragment());
                return true;
            case MENU_NOTIFICATIONS:
                navigate(new NotificationsFragment());
                return true;
            case MENU_COURSES:
                navigate(new ManageCoursesFragment());
                return true;
            case MENU_LOGOUT:
                getApp().getUserManager().logout();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the six profile tabs. Positions 0 to 3 are skills, badges, codes and posts, and any
     * later position becomes a `FollowersFragment`.
     */
    private class PagesAdapter extends FragmentPagerAdapter {

        private final int[] titles = {
                R.string.profile_tab_skills,
                R.string.profile_tab_badges,
                R.string.profile_tab_codes,
                R.string.profile_tab_posts,
                R.string.profile_tab_followers,
                R.string.profile_tab_following
        };

        PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // Each page gets a fresh `Bundle`; pages for other users receive `userId`.
            Bundle args = new Bundle();
            switch (position) {
                case 0:
                    fragment = new SkillsFragment();
                    break;
                case PAGE_BADGES:
                    fragment = new BadgesFragment();
                    // Passes -1 when no badge was requested.
                    args.putInt(BadgesFragment.ARG_SELECTED_BADGE_ID, badgeId);
                    break;
                case 2:
                    fragment = new CodesFragment();
                    args.putInt(CodesFragment.ARG_PROFILE_ID, userId);
                    break;
                case 3:
                    fragment = new DiscussionFragment();
                    args.putInt(DiscussionFragment.ARG_PROFILE_ID, userId);
                    break;
                default:
                    fragment = new FollowersFragment();
                    args.putInt(FollowersFragment.ARG_PROFILE_ID, userId);
                    // Position 4 lists followers; every later position lists following.
                    args.putInt(FollowersFragment.ARG_MODE, position == 4
                            ? FollowersFragment.MODE_FOLLOWERS : FollowersFragment.MODE_FOLLOWING);
            }
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // The page count comes from `titles`, so adding a tab requires a title here and a case
            // in `getItem`.
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(titles[position]);
        }
    }
}
