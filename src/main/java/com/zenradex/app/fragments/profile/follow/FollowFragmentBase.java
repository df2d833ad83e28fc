/*
 * Shared list screen for finding and following users: subclasses supply the web request, and this
 * class runs loading, paging, refresh, empty and error states and follow toggling. loadMore
 * refuses overlapping or finished loads, calls request, then appends the returned profiles to
 * users and the adapter. Single-load subclasses finish after one response and filter the loaded
 * users locally as the search text changes; paged ones stop when a page comes back short.
 * invalidate must come before a reload, because it resets the end flag and clears both lists.
 */
package com.zenradex.app.fragments.profile.follow;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.adapters.FollowersAdapter;
import com.zenradex.app.fragments.InfiniteScrollingFragment;
import com.zenradex.app.fragments.ProfileLauncher;
import com.zenradex.app.views.DividerItemDecoration;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.models.Profile;
import com.zenradex.core.util.StringUtils;
import com.zenradex.core.web.GetUsersProfileResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceResult;

import java.util.ArrayList;
import java.util.List;

public abstract class FollowFragmentBase extends InfiniteScrollingFragment implements FollowersAdapter.Listener {
    private RecyclerView recyclerView;
    private LoadingView loadingView;
    private SwipeRefreshLayout refreshLayout;
    private SearchView searchView;
    private TextView emptyView;
    private View footer;

    private FollowersAdapter adapter;
    /**
     * Every profile loaded since the last invalidate; the adapter may show only a filtered subset
     * of it.
     */
    private List<Profile> users = new ArrayList<>();
    /**
     * Snapshot of the results loaded with an empty query while local search is off, restored when
     * the query is cleared; it stays null until such a load succeeds.
     */
    private List<Profile> suggestedUsers;

    /**
     * isLoading blocks a second request while one is in flight; hasReachedEnd blocks loads until
     * invalidate resets it.
     */
    private boolean isLoading;
    private boolean hasReachedEnd;

    private boolean isOnboarding;
    public static final String ARG_IS_ONBOARDING = "is_onboarding";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            isOnboarding = getArguments().getBoolean(ARG_IS_ONBOARDING, false);
        }

        // The adapter is created in onCreate, so it lives across view recreation; onDestroyView
        // only detaches it from the RecyclerView.
        adapter = new FollowersAdapter(getContext(), getApp().getUserManager().getId(), allowProfileClick());
        adapter.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(getLayoutRes(), container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.no_internet_connection_message);
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                // Retry reloads without clearing, and it does nothing while a load runs or after
                // the end is reached.
                loadMore(false);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // invalidate must run first: it clears hasReachedEnd, without which loadMore would
                // return at once on a single-load screen that has already finished.
                invalidate();
                loadMore(true);
            }
        });
        refreshLayout.setColorSchemeResources(R.color.app_primary_color_700,
                R.color.app_primary_color, R.color.app_accent_color, R.color.app_accent_color_700);

        emptyView = (TextView) view.findViewById(R.id.empty_view);

        searchView = (SearchView) view.findViewById(R.id.search_view);
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    onQueryChanged();
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // With local search, every keystroke refilters the already loaded users
                    // without a request.
                    if (!users.isEmpty() && allowLocalSearch()) {
                        adapter.setUsers(filterUsers(users));
                        syncEmpty();
                    }
                    // Clearing the query restores the saved results; because this runs after the
                    // filter step, it takes precedence for an empty query.
                    if (query.isEmpty() && suggestedUsers != null) {
                        adapter.setUsers(suggestedUsers);
                        syncEmpty();
                    }
                    return false;
                }
            });
            View closeIcon = searchView.findViewById(R.id.search_close_btn);
            if (closeIcon != null) {
                closeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // setQuery with submit false fires onQueryTextChange with an empty query
                        // but not onQueryTextSubmit, so no server search is rerun.
                        searchView.setQuery("", false);
                    }
                });
            }
        }

        View button = view.findViewById(R.id.button_continue);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateHome();
                }
            });
        }

        footer = view.findViewById(R.id.footer);
        if (footer != null) {
            // The continue footer is shown only during onboarding.
            footer.setVisibility(isOnboarding ? View.VISIBLE : View.GONE);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        refreshLayout.setOnRefreshListener(null);
        recyclerView.setAdapter(null);
        loadingView.setOnRetryListener(null);
    }


    /**
     * Case-insensitive substring match on the profile name; a null or blank query returns the
     * input list itself. For the query "an", the names "Anna" and "Dan" pass and "Bob" does not.
     */
    private List<Profile> filterUsers(List<Profile> toFilter) {
        if (StringUtils.isNullOrWhitespace(getQuery())) {
            return toFilter;
        }
        List<Profile> result = new ArrayList<>();
        for (Profile p : toFilter) {
            final String name = p.getName().toLowerCase();
            if (!name.contains(getQuery().toLowerCase())) continue;
            result.add(p);
        }
        return result;
    }

    @Override
    public void setPageOffset(float offset) {
        if (footer != null) {
            footer.setTranslationY(offset);
        }
    }

    @Override
    protected void loadMore() {
        loadMore(false);
    }

    public void loadMore(final boolean isRefresh) {
        // Prevents overlapping requests and loads after the end.
        if (isLoading || hasReachedEnd) return;

        isLoading = true;
        // The full-screen spinner appears only for a first, non-refresh load into an empty list;
        // otherwise the swipe indicator or the in-list loading row shows progress.
        loadingView.setMode(isRefresh || adapter.getItemCount() > 0 ? LoadingView.MODE_HIDDEN : LoadingView.MODE_LOADING);
        syncEmpty();

        if (adapter.getItemCount() > 0) {
            adapter.showLoading();
        }

        request(new Response.Listener<GetUsersProfileResult>() {
            @Override
            public void onResponse(GetUsersProfileResult response) {
                isLoading = false;
                refreshLayout.setRefreshing(false);
                adapter.hideLoading();

                if (response.isSuccessful()) {
                    loadingView.setMode(LoadingView.MODE_HIDDEN);
                    // Loading ends after one response on single-load screens, or when a page is
                    // short. With the default count of 20, a page of 12 users ends paging and a
                    // page of 20 allows another.
                    hasReachedEnd = isSingleLoad() || response.getUsers().size() < getLoadCount();
                    users.addAll(response.getUsers());
                    // Local search rebuilds the adapter from all users through the current filter;
                    // otherwise only the new page is appended.
                    if (allowLocalSearch()) {
                        adapter.setUsers(filterUsers(users));
                    } else {
                        adapter.addUsers(response.getUsers());
                    }
                    // The snapshot is taken only for server-searched lists, and only when the
                    // query is empty.
                    if (getQuery().isEmpty() && !allowLocalSearch()) {
                        suggestedUsers = new ArrayList<>(users);
                    }
                    syncEmpty();
                } else {
                    // A failure shows the error view with retry only when no rows are on screen;
                    // hasReachedEnd stays unchanged, so a retry can load again.
                    loadingView.setMode(adapter.getItemCount() <= 0 ? LoadingView.MODE_ERROR : LoadingView.MODE_HIDDEN);
                }
            }
        });
    }

    @Override
    public void invalidate() {
        super.invalidate();
        hasReachedEnd = false;
        adapter.clear();
        users.clear();
    }

    @Override
    public void onItemClick(Profile profile) {
        navigate(ProfileLauncher.forUser(profile));
    }

    protected boolean allowProfileClick() {
        return !isOnboarding;
    }

    @Override
    public void onFollowClick(Profile profile) {
        toggleFollow(profile, false);
    }

    protected boolean allowLocalSearch() {
        // By default, local filtering is on exactly when the screen loads everything at once.
        return isSingleLoad();
    }

    /**
     * Optimistic toggle: it flips the flag and adjusts the follower count at once, then sends
     * Follow or Unfollow. A failed reply calls it again with isRevert true, which flips back
     * without a request. For example, not following with 10 followers becomes following with 11,
     * and a failure returns it to not following with 10.
     */
    protected void toggleFollow(final Profile profile, final boolean isRevert) {
        final boolean isFollowing = !profile.isFollowing();
        profile.setIsFollowing(isFollowing);
        profile.setFollowers(profile.getFollowers() + (isFollowing ? 1 : -1));
        adapter.notifyItemChanged(adapter.getAdapterPosition(profile), "follow");
        if (isRevert) return;
        getApp().getWebService().request(ServiceResult.class,
                isFollowing ? "Profile/Follow" : "Profile/Unfollow",
                ParamMap.create().add("id", profile.getId()),
                new Response.Listener<ServiceResult>() {
            @Override
            public void onResponse(ServiceResult result) {
                if (!result.isSuccessful()) {
                    toggleFollow(profile, true);
                }
            }
        });
    }

    /**
     * Counts adapter rows; paged subclasses send this count as the next start index.
     */
    protected int getLoadedCount() {
        return adapter.getItemCount();
    }

    protected String getQuery() {
        // Returns an empty string when the layout has no search view, so callers never receive
        // null.
        if (searchView == null) return "";
        return searchView.getQuery().toString();
    }

    private void syncEmpty() {
        if (emptyView != null) {
            emptyView.setText(getEmptyTextRes());
            // The empty text shows only when the loading view's mode is 0, the adapter has no rows
            // and no swipe refresh is running.
            emptyView.setVisibility(loadingView.getMode() == 0
                    && adapter.getItemCount() == 0 && !refreshLayout.isRefreshing()
                    ? View.VISIBLE : View.GONE);
        }
    }

    @StringRes
    protected int getEmptyTextRes() {
        return R.string.followers_no_results;
    }

    @LayoutRes
    protected int getLayoutRes() {
        return R.layout.fragment_follow;
    }

    /**
     * Called on search submit; it does nothing here, and SearchFollowFragment overrides it to
     * reload from the server.
     */
    protected void onQueryChanged() {

    }

    protected int getLoadCount() {
        return 20;
    }

    protected boolean isSingleLoad() {
        return false;
    }

    /**
     * Implementations must call the listener with a result for each request, since isLoading stays
     * set until onResponse runs.
     */
    protected abstract void request(Response.Listener<GetUsersProfileResult> listener);

}
