/*
 * Shows a user's name, avatar, level and XP, first from fragment arguments or the signed-in user,
 * and then from a GetProfile web request. The request result is cached in cachedResult, so a
 * recreated view is filled from it without showing the loader. Level and XP stay invisible until a
 * full result arrives. The static forUser factories build the argument bundle read by
 * populateFromArgs. Every factory clears the menu flag, so only an instance made with the plain
 * constructor and no arguments keeps its menu.
 */
package com.zenradex.app.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.views.LoadingView;
import com.zenradex.app.views.SquareRelativeLayout;
import com.zenradex.core.ImageManager;
import com.zenradex.core.UserManager;
import com.zenradex.core.models.IUserItem;
import com.zenradex.core.models.User;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.web.GetProfileResult;
import com.zenradex.core.web.ParamMap;

public class ProfileFragment extends AppFragment {

    /**
     * Starts true and becomes false through withArgs or when arguments are present in
     * populateFromArgs.
     */
    private boolean isMenuEnabled = true;

    private ImageView avatarView;
    private TextView nameText;
    private TextView levelText;
    private TextView pointsText;
    private TextView oneAppText;

    private LoadingView loadingView;

    /**
     * Survives view recreation while the fragment instance lives, so onCreateView reuses it
     * instead of reloading.
     */
    private GetProfileResult cachedResult;
    /**
     * The id last resolved by populateFromArgs; the retry action reloads this id.
     */
    private int id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_profile);
    }

    @Override
    public boolean isMenuEnabled() {
        return isMenuEnabled;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        avatarView = (ImageView) view.findViewById(R.id.profile_avatar);
        nameText = (TextView) view.findViewById(R.id.profile_name);
        levelText = (TextView) view.findViewById(R.id.profile_level);
        pointsText = (TextView) view.findViewById(R.id.profile_points);
        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        LinearLayout scrollView = (LinearLayout) view.findViewById(R.id.scroll_view);
        oneAppText = (TextView) view.findViewById(R.id.get_one_app_text);

        if (getResources().getBoolean(R.bool.isTablet)) {
            scrollView.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.profile_max_width);
        }

        loadingView.setErrorRes(R.string.internet_connection_failed);
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                load(id);
            }
        });

        view.findViewById(R.id.get_one_app_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().getActivity().launchOneAppProfile(getArguments(), false);
            }
        });

        ImageView profileImg = (ImageView) view.findViewById(R.id.one_profile_img);
        SquareRelativeLayout profileImgCont = (SquareRelativeLayout)view.findViewById(R.id.one_profile_cont);
        // Multiplying by 1f forces float division. A 300x200 drawable gives a ratio of 1.5 rather
        // than the integer 1.
        profileImgCont.setAspectRatio(1f * profileImg.getDrawable().getIntrinsicWidth() / profileImg.getDrawable().getIntrinsicHeight());

        // Only the first view creation reads the arguments and starts a request; later ones redraw
        // from the cached result.
        if (cachedResult == null) populateFromArgs();
        else setDetails(cachedResult);

        return view;
    }

    private void showAchievements(int position) {
        // Relies on cachedResult being set, that is, on a successful GetProfile response having
        // arrived.
        navigate(AchievementsFragment.create(cachedResult.getAchievements(), position));
    }

    @Override
    public void onOrientationChange(int orientation) {
        super.onOrientationChange(orientation);
        updateAchievementColumns();
    }

    private void updateAchievementColumns() {
    }

    private void populateFromArgs() {
        Bundle args = getArguments();
        UserManager userManager = getApp().getUserManager();

        // Without arguments, the signed-in user is shown. A guest gets no details and no request.
        if (args == null) {
            if (!userManager.isAuthenticated()) return;
            id = userManager.getId();
            setDetails(id, userManager.getName(), userManager.hasAvatar(), userManager.getAvatarUrl());
        } else {
            isMenuEnabled = false;

            // A missing id or an id of 0 falls back to the signed-in user. If that is also 0 (a
            // guest), nothing is shown or loaded.
            id = args.getInt("id", userManager.getId());
            if (id == 0) id = userManager.getId();
            if (id == 0) return;

            String name = args.getString("name");
            boolean hasAvatar = args.getBoolean("hasAvatar", false);
            String avatarUrl = args.getString("avatarUrl");

            setDetails(id, name, hasAvatar, avatarUrl);
        }
        load(id);
    }

    private void load(int id) {
        // The loader is shown only when no cached profile exists, so a refresh stays silent over
        // old data.
        if (cachedResult == null) loadingView.setMode(LoadingView.MODE_LOADING);
        getApp().getWebService().request(GetProfileResult.class, "GetProfile", ParamMap.create().add("id", id),
                new Response.Listener<GetProfileResult>() {
                    @Override
                    public void onResponse(GetProfileResult result) {
                        // The response may arrive after the fragment has gone, and then its views
                        // must not be touched.
                        if (!isAlive()) return;

                        if (result.isSuccessful()) {
                            cachedResult = result;
                            setDetails(result);
                            loadingView.setMode(LoadingView.MODE_HIDDEN);
                        } else if (cachedResult == null) {
                            loadingView.setMode(LoadingView.MODE_ERROR);
                        }
                    }
                });
    }

    private void setDetails(int id, String name, boolean hasAvatar, String avatarUrl) {
        nameText.setText(name);
        // Reset to the placeholder first, so a previous user's image never stays while the new
        // avatar loads or when the user has none.
        avatarView.setImageResource(R.drawable.no_avatar);

        boolean isSelf = (id == getApp().getUserManager().getId());

        if (hasAvatar) {
            ImageManager.Listener listener = new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap bitmap) {
                    if (bitmap != null)
                        avatarView.setImageBitmap(bitmap);
                }
            };

            // The signed-in user's avatar comes from the cache and is also refreshed; other users'
            // avatars go through getAvatar.
            if (isSelf)
                getApp().getImageManager().getAvatarFromCacheAndUpdate(id, avatarUrl, listener);
            else
                getApp().getImageManager().getAvatar(id, avatarUrl, listener);
        }

        levelText.setVisibility(View.INVISIBLE);
        pointsText.setVisibility(View.INVISIBLE);

        if (!isSelf) {
            // Runs once for the argument details and again for the result. After the first
            // replacement no "YOUR" remains, so the second call changes nothing.
            oneAppText.setText(oneAppText.getText().toString().replace("YOUR", "THEIR"));
        }
    }

    private void setDetails(GetProfileResult result) {
        setDetails(result.getId(), result.getName(), result.hasAvatar(), result.getAvatarUrl());
        // The complete result also fills in level and XP, which the basic details left hidden.
        levelText.setText(getString(R.string.profile_level_format, result.getLevel()));
        pointsText.setText(getString(R.string.profile_xp_format, result.getXp()));
        levelText.setVisibility(View.VISIBLE);
        pointsText.setVisibility(View.VISIBLE);
    }

    /**
     * Builds arguments from a list item without an avatar URL, so the avatar URL argument is null
     * until the request completes.
     */
    public static ProfileFragment forUser(IUserItem user) {
        Bundle args = new BundleBuilder()
                .putInt("id", user.getUserId())
                .putString("name", user.getName())
                .putBoolean("hasAvatar", user.hasAvatar())
                .toBundle();
        return withArgs(args);
    }

    public static ProfileFragment forUser(User user) {
        Bundle args = new BundleBuilder()
                .putInt("id", user.getId())
                .putString("name", user.getName())
                .putString("email", user.getEmail())
                .putBoolean("hasAvatar", user.hasAvatar())
                .toBundle();
        return withArgs(args);
    }

    /**
     * Uses the signed-in user's id, which is 0 for a guest. populateFromArgs then stops without
     * loading.
     */
    public static ProfileFragment forUser() {
        return forUser(App.getInstance().getUserManager().getId());
    }

    public static ProfileFragment forUser(int id) {
        Bundle args = new BundleBuilder()
                .putInt("id", id)
                .toBundle();
        return withArgs(args);
    }

    /**
     * Every factory goes through here, so any fragment built with arguments has its menu disabled.
     */
    private static ProfileFragment withArgs(Bundle args) {
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        fragment.isMenuEnabled = false;
        return fragment;
    }
}
