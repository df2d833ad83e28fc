/*
 * Base for paged discussion lists: it sets up the RecyclerView, pull-to-refresh and a full-screen
 * loading view. It fetches pages through the subclass's loadItems, starting at the adapter's real
 * count and appending each result. Only one load runs at a time, and each is tagged with
 * loadingId, so invalidate or a newer load makes older responses drop out. A page shorter than
 * LOAD_COUNT stops further loads until invalidate resets state. Subclasses supply the adapter and
 * the request, and can hook in through loadSuccess, onScroll and syncNoPosts.
 */
package com.zenradex.app.fragments.discussion;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.adapters.DiscussionAdapter;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.views.DividerItemDecoration;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.web.SearchDiscussionResult;

public abstract class DiscussionFragmentBase extends AppFragment {
    public static final String ENTRY_DISCUSSION = "discussion";
    public static final String ENTRY_DISCUSSION_THREAD = "discussion_thread";
    public static final String ARG_BACKSTACK_AWARE = "backstack_aware";
    public static final String ARG_INITIAL_QUERY = "initial_query";

    protected static final int LOAD_COUNT = 20;

    /**
     * Set when a page returns fewer than LOAD_COUNT posts; only invalidate clears it.
     */
    private boolean hasReachedEnd;

    protected RecyclerView recyclerView;
    protected LoadingView loadingView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Bumped by each load and by invalidate; a response is used only if the id it captured still
     * matches.
     */
    private int loadingId = 1;
    private boolean isLoading;
    /**
     * Set when a response arrives while isAlive() is false, so the next onViewCreated loads again
     * even if posts exist.
     */
    private boolean isLoadCancelled;
    Snackbar currentSnackbar;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = (LoadingView) view.findViewById(R.id.loading_view);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(getAdapter());

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                DiscussionFragmentBase.this.onScroll(recyclerView, dx, dy);

                // Only downward scrolls can trigger paging; the subclass hook still sees every
                // scroll.
                if (dy <= 0)
                    return;

                // Prefetches within five rows of the end, e.g. 20 items with position 15 last
                // visible gives 20 <= 20 and loads.
                if (layoutManager.getItemCount() <= layoutManager.findLastVisibleItemPosition() + 5)
                    loadMore(false);
            }
        });

        loadingView.setErrorRes(R.string.internet_connection_failed);
        loadingView.setLoadingRes(R.string.loading);
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                loadMore(false);
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.forum_refresh_layout);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setColorSchemeResources(R.color.app_primary_color_700, R.color.app_primary_color, R.color.app_accent_color, R.color.app_accent_color_700);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    reload(true);
                }
            });
        }

        // The view can be rebuilt while a request is in flight, so the full-screen spinner is
        // restored when nothing is shown yet.
        if (isLoading && getAdapter().getRealCount() == 0)
            loadingView.setMode(LoadingView.MODE_LOADING);

        if (shouldLoad() || isLoadCancelled) {
            isLoadCancelled = false;
            loadMore(false);
        }

        // Refreshes the adapter's user id on each view creation, since the signed-in user may have
        // changed.
        getAdapter().setUserId(getApp().getUserManager().getId());
    }

    protected boolean isLoading() {
        return isLoading;
    }

    @Override
    protected void onDestroyViewAfterAnimation() {
        super.onDestroyViewAfterAnimation();
        // Detaching the adapter lets it outlive this view, since the fragment keeps it across view
        // rebuilds.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
    }

    protected boolean shouldLoad() {
        return getAdapter().getRealCount() == 0;
    }

    protected void reload(final boolean silent) {
        // invalidate runs first so the offset restarts at 0 and any in-flight response is ignored.
        invalidate();
        loadMore(silent);
    }

    protected void loadMore(final boolean silent) {
        if (isLoading)
            return;

        // Past the end, no request is made; only indicators and the empty state are settled.
        if (hasReachedEnd) {
            hideAllLoadings(true);
            syncNoPosts();
            return;
        }

        isLoading = true;
        final int currentLoadingId = ++loadingId;
        final DiscussionAdapter adapter = getAdapter();
        // The offset is the number of posts already held, e.g. 40 loaded gives index 40.
        final int index = adapter.getRealCount();

        // Silent loads come from pull-to-refresh, whose own spinner is already showing; otherwise
        // the inline row is used if posts exist, or the full-screen view if not.
        if (!silent) {
            if (index > 0)
                adapter.showLoading();
            else
                loadingView.setMode(LoadingView.MODE_LOADING);
        }
        syncNoPosts();

        loadItems(index, new Response.Listener<SearchDiscussionResult>() {
            @Override
            public void onResponse(SearchDiscussionResult response) {
                // Ignore responses of loads that were superseded
                if (currentLoadingId != loadingId)
                    return;

                isLoading = false;

                // The page is dropped rather than added to a detached list, and isLoadCancelled
                // makes onViewCreated request it again.
                if (!isAlive()) {
                    adapter.hideLoading();
                    isLoadCancelled = true;
                    return;
                }

                if (response.isSuccessful()) {
                    adapter.addAll(response.getPosts());
                    hasReachedEnd = response.getPosts().size() < LOAD_COUNT;
                    loadSuccess(index, response.getPosts().size());
                } else if (adapter.getItemCount() > 0) {
                    showNoConnectionSnack();
                }
                hideAllLoadings(response.isSuccessful());
                syncNoPosts();
            }
        });
    }

    private void hideAllLoadings(boolean isSuccessful) {
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
        getAdapter().hideLoading();
        // The error mode is shown only when the load failed and no real posts are loaded.
        loadingView.setMode((isSuccessful || getAdapter().getRealCount() > 0)
                ? LoadingView.MODE_HIDDEN
                : LoadingView.MODE_ERROR);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        hasReachedEnd = false;
        isLoading = false;
        loadingView.setMode(LoadingView.MODE_HIDDEN);
        getAdapter().hideLoading();
        // Bumping the id makes any response still in flight fail its id check and be ignored.
        loadingId++;
        getAdapter().reset();
    }

    protected void loadSuccess(int index, int count) {

    }

    protected abstract DiscussionAdapter getAdapter();

    protected abstract void loadItems(int index, Response.Listener<SearchDiscussionResult> listener);

    protected void onScroll(RecyclerView recyclerView, int dx, int dy) {

    }

    protected void syncNoPosts() {

    }

    protected void showSignInToPostDialog() {
        MessageDialog.create(getContext(),
                R.string.quiz_login_hint_title, R.string.forum_not_signed_in,
                R.string.action_login, R.string.action_not_now, new MessageDialog.Listener() {
            @Override
            public void onResult(int which) {
                // Only the positive button opens the login screen; dismissing does nothing.
                if (which == DialogInterface.BUTTON_POSITIVE)
                    navigate(LoginFragment.createBackStackAware());
            }
        }).show(getChildFragmentManager());
    }

    protected void showNoConnectionSnack() {
        // Skips a new snackbar while one is still shown or queued, so repeated failures do not
        // stack them.
        if (currentSnackbar != null && currentSnackbar.isShownOrQueued())
            return;
        View root = getView();
        if (root != null) {
            currentSnackbar = Snackbar.make(root, R.string.snackbar_no_connection, Snackbar.LENGTH_SHORT);
            currentSnackbar.show();
        }
    }
}
