/*
 * Shows the signed-in user's challenge contest feed in a swipe-to-refresh list under a profile
 * header, and starts new challenges. onCreate builds the adapter, onCreateView binds the views and
 * registers a UserManager listener, and updateView then shows either a login prompt or calls
 * update, which fetches "Challenge/GetContestFeed". The response decides which of the list, the
 * empty-state button and the loading view are visible. updateBadge counts contests changed since
 * they were last seen and reports the count to the pager's badge listener, and loadContest lowers
 * it as contests are opened. needRefresh gates swipe refreshes, and loadUserId lets a recreated
 * view drop sections loaded for a different user.
 */
package com.zenradex.app.fragments.challenge;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.adapters.CourseSelectionAdapter;
import com.zenradex.app.adapters.challenge.PlayAdapter;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.dialogs.PickerDialog;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.fragments.PagerFragment;
import com.zenradex.app.fragments.ProfileLauncher;
import com.zenradex.app.views.DividerItemDecoration;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.ImageManager;
import com.zenradex.core.ProgressManager;
import com.zenradex.core.UserManager;
import com.zenradex.core.models.CourseBase;
import com.zenradex.core.models.CourseInfo;
import com.zenradex.core.models.User;
import com.zenradex.core.models.challenge.Contest;
import com.zenradex.core.web.GetFeedResult;
import com.zenradex.core.web.ServiceResult;

import java.util.ArrayList;
import java.util.List;

public class PlayFragment extends AppFragment implements View.OnClickListener, PlayAdapter.Listener, PagerFragment.BadgeProvider {
    private ViewGroup playFragmentView;
    private Button loginButton;
    private Button challengeFriendButton;
    private SwipeRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private LoadingView mLoadingView;
    private View rootView;
    /**
     * Last successful feed response; it stays null until the first success, and onClick and
     * onResume both read it.
     */
    private GetFeedResult challengeResponse;
    /**
     * Number of contests flagged as updated since last viewed, as reported to the badge listener.
     */
    private int badgeItemsCount;
    private UserManager.Listener listener;
    private PlayAdapter mAdapter;
    private PagerFragment.BadgeListener badgeListener;
    private FloatingActionButton floatingActionButton;
    /**
     * Set false after an empty feed, so a swipe then only stops the spinner instead of fetching
     * again.
     */
    private boolean needRefresh;
    /**
     * User id the current adapter contents were loaded for, compared against the signed-in id when
     * the view is recreated.
     */
    private int loadUserId;
    private TextView profileName;
    private ImageView profileImage;
    private TextView profileLevel;
    private View playHeader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new PlayAdapter(getContext(), getFragmentManager());
        mAdapter.setListener(this);

        setName(R.string.page_title_challenges);

        // In one-app mode each course id maps to a short language label for the adapter.
        if (getApp().isOneApp()) {
            SparseArray<String> langMap = new SparseArray<>();
            for (CourseInfo course : getApp().getCourseManager().getCourses()) {
                String lang = course.getLanguage();
                // The language name is used when it is under four characters, otherwise
                // getLanguage(); for example a two-letter name is kept, while a six-letter name
                // falls back to getLanguage().
                if (course.getLanguageName() != null && course.getLanguageName().length() < 4)
                    lang = course.getLanguageName();
                langMap.put(course.getId(), lang);
            }
            mAdapter.setLanguageMap(langMap);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_challenge_play, container, false);
        init();
        setValues();

        // The adapter outlives the view, so sections loaded for another user are cleared before it
        // is attached again.
        if (getApp().getUserManager().getId() != loadUserId) mAdapter.clearSections();

        mRecyclerView.setAdapter(mAdapter);
        // Items already present mean the view was recreated, so the entrance layout animation is
        // skipped.
        if (mAdapter.getItemCount() > 0) {
            mRecyclerView.setLayoutAnimation(null);
        }
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe itself already shows the spinner, so update gets fromSwipe true and
                // does not set it again.
                if (needRefresh) update(true);
                else mRefreshLayout.setRefreshing(false);
            }
        });
        mRefreshLayout.setColorSchemeResources(R.color.app_primary_color_700, R.color.app_primary_color, R.color.app_accent_color, R.color.app_accent_color_700);
        mLoadingView.setErrorRes(R.string.internet_connection_failed);
        mLoadingView.setLoadingRes(R.string.loading);
        // Retry from the error state reloads the same way an initial load does.
        mLoadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                update(false);
            }
        });

        // A user change empties the feed, login or logout rebuilds the view, and logout also
        // zeroes the badge.
        listener = new UserManager.Listener() {
            @Override
            public void onStateChanged(UserManager userManager, int state) {
                if (state == UserManager.STATE_USER_CHANGED) {
                    mAdapter.setFeed(new ArrayList<Contest>());
                }
                if (state == UserManager.STATE_LOGGED_IN || state == UserManager.STATE_LOGGED_OUT) {
                    updateView();
                }
                if (state == UserManager.STATE_LOGGED_OUT && badgeListener != null) {
                    badgeItemsCount = 0;
                    badgeListener.onBadgeChanged(PlayFragment.this, 0);
                }
            }
        };
        // Registered once per created view and removed in onDestroyView, so only a live view gets
        // state callbacks.
        getApp().getUserManager().addListener(listener);
        updateView();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getApp().getUserManager().removeListener(listener);
    }

    @Override
    public void onDestroyViewAfterAnimation() {
        super.onDestroyViewAfterAnimation();
        // Drops view references once the exit animation is done; the null check makes a second
        // call do nothing.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
            mRefreshLayout = null;
            mLoadingView = null;
        }
    }

    /**
     * Must run before setValues and updateView, which use the views found here.
     */
    public void init() {
        playFragmentView = (ViewGroup) rootView.findViewById(R.id.play_fragment_view);
        loginButton = (Button) rootView.findViewById(R.id.login_please_button);
        mLoadingView = (LoadingView) rootView.findViewById(R.id.loading_view);
        mRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        profileName = (TextView) rootView.findViewById(R.id.profile_name);
        profileLevel = (TextView) rootView.findViewById(R.id.profile_level);
        profileImage = (ImageView) rootView.findViewById(R.id.profile_image);

        mRecyclerView.setLayoutManager(layoutManager);
        loginButton = (Button) rootView.findViewById(R.id.login_please_button);
        loginButton.setOnClickListener(this);
        challengeFriendButton = (Button) rootView.findViewById(R.id.challeng_friend_button);
        floatingActionButton = (FloatingActionButton) rootView.findViewById(R.id.fab);
        playHeader = rootView.findViewById(R.id.play_header);

        floatingActionButton.setOnClickListener(this);
        challengeFriendButton.setOnClickListener(this);
        profileImage.setOnClickListener(this);

    }

    private void startChallenge() {
        if (getApp().isOneApp()) {
            // A copy of the play courses is kept so the picker index passed to onClick selects
            // from the same list the adapter shows.
            final List<CourseBase> courses = new ArrayList<>(getApp().getCourseManager().getPlayCourses());

            PickerDialog.Builder dialogBuilder  = PickerDialog.build(getContext())
                    .setTitle("Choose your weapon")
                    .setAdapter(new CourseSelectionAdapter(courses, true))
                    .setListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            navigateToOpponentPicker(courses.get(which).getId());
                        }
                    });

            PickerDialog dialog = dialogBuilder.create();
            dialog.show(getChildFragmentManager());
        } else {
            // Without one-app mode no course is chosen, and the opponent picker gets an empty
            // bundle.
            navigateToOpponentPicker(null);
        }
    }

    private void navigateToOpponentPicker(Integer courseId) {
        PagerFragment fragment = new PagerFragment();
        Bundle bundle = new Bundle();
        // The course id is only added when one was chosen; both opponent tabs receive the same
        // bundle.
        if (courseId != null) {
            bundle.putInt("course_id", courseId);
            bundle.putInt("course_id", courseId);
        }

        fragment.setName(getString(R.string.page_title_choose_opponent));
        fragment.setEntryName("OpponentSelector");
        fragment.addFragment(R.string.page_title_challenge_search, FriendsSearchFragment.class, bundle);
        fragment.addFragment(R.string.page_title_challenge_facebook, FacebookFriendsSearchFragment.class, bundle);
        navigate(fragment);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_please_button:
                // After an empty feed the login button is relabelled as a challenge prompt, so
                // with a loaded empty feed and a signed-in user it starts a challenge; otherwise
                // it opens login.
                if (challengeResponse != null && challengeResponse.getFeed().size() == 0 && getApp().getUserManager().isAuthenticated()) {
                    startChallenge();
                } else {
                    navigate(new LoginFragment());
                }
                break;
            case R.id.fab:
                // A challenge is only started when the network is available; otherwise a
                // no-connection dialog is shown.
                if (getApp().getWebService().isNetworkAvailable()) {
                    startChallenge();
                } else {
                    MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                }
                break;
            case R.id.challeng_friend_button:
                if (getApp().getWebService().isNetworkAvailable()) {
                    startChallenge();
                } else {
                    MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                }
                break;
            case R.id.profile_image:
                // Builds a minimal User from the signed-in account's id, name and avatar flag to
                // open the user's own profile.
                User profile = new User();
                profile.setId(App.getInstance().getUserManager().getId());
                profile.setName(App.getInstance().getUserManager().getName());
                profile.setHasAvatar(App.getInstance().getUserManager().hasAvatar());
                navigate(ProfileLauncher.forUser(profile));
                break;
        }
    }

    /**
     * Counts contests whose last update time is strictly later than the stored time for that
     * contest id and flags them as updated. For example, a stored time of 1000 and a last update
     * of 1500 is counted, while 1000 against 1000 is not.
     */
    private void updateBadge(ArrayList<Contest> contests) {
        badgeItemsCount = 0;
        ProgressManager progressManager = getApp().getProgressManager();
        if (progressManager.hasContestUpdateData()) {
            for (int i = 0; i < contests.size(); i++) {
                Contest contest = contests.get(i);
                if (contest.getLastUpdate().getTime() > progressManager.getContestUpdate(contest.getId())) {
                    badgeItemsCount++;
                    contest.setIsUpdated(true);
                }
            }
        } else {
            // With no stored data yet, every contest is stamped with the current time and none is
            // counted, so the first load reports a badge of zero.
            progressManager.setContestUpdate(contests, System.currentTimeMillis());
        }
        if (badgeListener != null)
            badgeListener.onBadgeChanged(this, badgeItemsCount);
    }

    /**
     * Fills the header from UserManager; the placeholder avatar is set first and is replaced if
     * the cache lookup returns a bitmap.
     */
    public void setValues() {
        profileName.setText(App.getInstance().getUserManager().getName());
        profileImage.setImageResource(R.drawable.no_avatar);
        if (App.getInstance().getUserManager().hasAvatar()) {
            App.getInstance().getImageManager().getAvatarFromCache(getApp().getUserManager().getId(), getApp().getUserManager().getAvatarUrl(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap bitmap) {
                    profileImage.setImageBitmap(bitmap);
                }

            });
        }
        ProgressManager progressManager = getApp().getProgressManager();
        // A level of 0 is shown as level 1.
        if (progressManager.getLevel() != 0) {
            String playerLevelText =
                    String.format(getResources().getString(R.string.challenge_players_level), progressManager.getLevel());
            profileLevel.setText(playerLevelText);
        } else {
            String playerLevelText =
                    String.format(getResources().getString(R.string.challenge_players_level), 1);
            profileLevel.setText(playerLevelText);
        }
    }

    /**
     * An empty adapter shows the full loading view; otherwise the existing list stays visible and
     * the refresh spinner is used instead.
     */
    private void update(final boolean fromSwipe) {
        if (mAdapter.getItemCount() == 0) {

            loginButton.setVisibility(View.GONE);
            challengeFriendButton.setVisibility(View.GONE);
            mLoadingView.setMode(LoadingView.MODE_LOADING);
        } else {
            loginButton.setVisibility(View.GONE);
            challengeFriendButton.setVisibility(View.VISIBLE);
            if (!fromSwipe) mRefreshLayout.setRefreshing(true);
        }

        getApp().getWebService().request(GetFeedResult.class, "Challenge/GetContestFeed", null, new Response.Listener<GetFeedResult>() {
            @Override
            public void onResponse(GetFeedResult response) {
                // The fragment may have been destroyed while the request was in flight.
                if (!isAlive())
                    return;
                if (response.isSuccessful()) {

                    needRefresh = true;
                    // Records whose feed this is, so onCreateView can detect a later account
                    // switch.
                    loadUserId = getApp().getUserManager().getId();


                    challengeResponse = response;
                    String playerLevelText =
                            String.format(getResources().getString(R.string.challenge_players_level), challengeResponse.getLevel());
                    profileLevel.setText(playerLevelText);

                    // An empty feed hides the list and the FAB, and reuses the login button as the
                    // challenge-a-friend prompt.
                    if (challengeResponse.getFeed().size() == 0) {
                        needRefresh = false;
                        mRecyclerView.setVisibility(View.GONE);
                        loginButton.setText(R.string.challenge_friend);
                        loginButton.setVisibility(View.VISIBLE);
                        floatingActionButton.setVisibility(View.GONE);
                        challengeFriendButton.setVisibility(View.GONE);
                        mLoadingView.setMode(LoadingView.MODE_HIDDEN);
                    } else {
                        needRefresh = true;
                        // Badge flags are set on the contests before they are handed to the
                        // adapter below.
                        updateBadge(challengeResponse.getFeed());
                        if (mLoadingView != null)
                            mLoadingView.setMode(LoadingView.MODE_HIDDEN);
                        mRecyclerView.setVisibility(View.VISIBLE);
                        challengeFriendButton.setVisibility(View.VISIBLE);
                        // Read before setFeed, so it is true only when the list was empty and the
                        // entrance animation should run.
                        boolean start = mAdapter.getItemCount() == 0;
                        mRefreshLayout.setEnabled(true);
                        mLoadingView.setMode(LoadingView.MODE_HIDDEN);
                        if (start) {
                            mRecyclerView.scheduleLayoutAnimation();
                            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_zoom);
                            mRecyclerView.startAnimation(anim);
                        }
                    }
                    mAdapter.setFeed(response.getFeed());
                } else if (mAdapter.getItemCount() == 0) {
                    mRecyclerView.invalidate();
                    mLoadingView.setMode(LoadingView.MODE_ERROR);
                }

                // Reached after success and after failure, so the spinner always stops once a
                // response arrives.
                mRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * The profile header shows only outside one-app mode, and the FAB only in it.
     */
    public void updateView() {
        playHeader.setVisibility(!getApp().isOneApp() ? View.VISIBLE : View.GONE);
        if (getApp().getUserManager().isAuthenticated()) {
            loginButton.setVisibility(View.GONE);
            playFragmentView.setVisibility(View.VISIBLE);
            // Swipe refresh is enabled only once items exist; the success branch of update enables
            // it later.
            mRefreshLayout.setEnabled(mAdapter.getItemCount() > 0);
            update(false);
            floatingActionButton.setVisibility(getApp().isOneApp() ? View.VISIBLE : View.GONE);
        } else {
            mLoadingView.setMode(LoadingView.MODE_HIDDEN);
            loginButton.setText(R.string.challenge_login_please);
            loginButton.setVisibility(View.VISIBLE);
            playFragmentView.setVisibility(View.GONE);
            floatingActionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Opening a contest stamps it as seen now; a contest flagged as updated lowers the badge once
     * and loses its flag, so reopening it does not lower the count again.
     */
    @Override
    public void loadContest(Contest contest, String status, @ColorInt int accent) {
        navigate(ResultFragment.forContest(contest, status, accent));
        App.getInstance().getProgressManager().setContestUpdate(contest.getId(), System.currentTimeMillis());
        if (contest.isUpdated()) {
            badgeItemsCount--;
            contest.setIsUpdated(false);
            if (badgeListener != null)
                badgeListener.onBadgeChanged(PlayFragment.this, badgeItemsCount);
        }
    }

    @Override
    public void clearResults() {
        // On success the adapter's last section is removed; the null check covers a fragment whose
        // adapter is gone.
        getApp().getWebService().request(ServiceResult.class, "Challenge/ClearContestResults", null, new Response.Listener<ServiceResult>() {
            @Override
            public void onResponse(ServiceResult result) {
                if (result.isSuccessful() && mAdapter != null)
                    mAdapter.removeLastSection();
            }
        });
    }

    /**
     * Read by the pager to draw this page's badge.
     */
    @Override
    public int getBadgeCount() {
        return badgeItemsCount;
    }

    @Override
    public void setBadgeListener(PagerFragment.BadgeListener listener) {
        badgeListener = listener;
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    /**
     * Refreshes the level text from the last response; before any feed has loaded
     * challengeResponse is null and the resulting exception is caught and ignored.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            String playerLevelText =
                    String.format(getResources().getString(R.string.challenge_players_level), challengeResponse.getLevel());
            profileLevel.setText(playerLevelText);
        } catch (Exception e){
            // the feed may not be loaded yet
        }
    }
}
