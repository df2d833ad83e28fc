/*
 * Shows notification items from the app's notification manager in a list that pages through
 * loadMore, the paging hook this fragment overrides, and can be refreshed by swiping. Each page
 * request first takes items the manager already holds, from the start or after the adapter's last
 * id, and only asks the manager to fetch more when it holds none. The full-screen loading view,
 * the adapter's footer loader and the swipe spinner share the progress and error display, and
 * syncEmpty is called after changes to show or hide the empty view. Tapping an item marks it
 * clicked and opens the screen that matches its type.
 */
package com.zenradex.app.fragments.profile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zenradex.app.CodeManager;
import com.zenradex.app.R;
import com.zenradex.app.adapters.FeedAdapter;
import com.zenradex.app.adapters.NotificationAdapter;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.InfiniteScrollingFragment;
import com.zenradex.app.fragments.ProfileLauncher;
import com.zenradex.app.fragments.challenge.ResultFragment;
import com.zenradex.app.fragments.discussion.DiscussionThreadFragment;
import com.zenradex.app.views.DividerItemDecoration;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.NotificationManager;
import com.zenradex.core.models.NotificationItem;
import com.zenradex.core.models.User;

import java.util.List;

public class NotificationsFragment extends InfiniteScrollingFragment implements NotificationAdapter.Listener {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private NotificationAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View emptyView;
    private LoadingView loadingView;

    /**
     * True from the start of a manager fetch until its response arrives, so a second fetch cannot
     * start meanwhile; it is never set when held items are found.
     */
    private boolean isLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_notifications);
        setHasOptionsMenu(true);
        adapter = new NotificationAdapter(getContext());
        adapter.setListener(this);
        getApp().getNotificationManager().reset();
        getApp().getNotificationManager().resetCount();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);

        emptyView = view.findViewById(R.id.empty_view);

        loadingView = view.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.internet_connection_failed);
        loadingView.setLoadingRes(R.string.loading);
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                // Retry takes the non-refresh path, so the loading view or footer loader shows
                // progress again.
                loadMore(false);
            }
        });

        // The refresh layout may be absent from the layout, in which case swipe-to-refresh is
        // simply not wired up.
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setColorSchemeResources(R.color.app_primary_color_700, R.color.app_primary_color, R.color.app_accent_color, R.color.app_accent_color_700);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A refresh resets the manager and then loads with refresh set, so the
                    // response replaces the list instead of being appended.
                    getApp().getNotificationManager().reset();
                    loadMore(true);
                }
            });
        }

        return view;
    }

    @Override
    public AppFragment.Entry getEntry(Fragment currentFragment) {
        return AppFragment.Entry.withNoAnimations();
    }

    @Override
    protected void loadMore() {
        loadMore(false);
    }

    /**
     * Fills the adapter from held items when there are any, otherwise starts one manager fetch
     * whose listener updates the list and every progress display.
     */
    private void loadMore(final boolean refresh) {
        List<NotificationItem> items;
        // A last id of -1 asks the manager for its items from the start; any other id asks only
        // for items after that id.
        if (adapter.getLastId() == -1)
            items = getApp().getNotificationManager().getItems();
        else
            items = getApp().getNotificationManager().getAfter(adapter.getLastId());

        // Held items are appended at once and no request is made, so isLoading and the progress
        // displays are left untouched.
        if (items.size() > 0) {
            adapter.addItems(items);
        } else {
            // A fetch is already pending, and its response will fill the list.
            if (isLoading)
                return;

            isLoading = true;
            // With rows shown, progress is the adapter's footer loader and the loading view is
            // hidden; with no rows, the loading view shows progress. A refresh skips both because
            // the swipe spinner is already showing.
            if (adapter.getItemCount() > 0) {
                if (!refresh)
                    adapter.showLoading();

                loadingView.setMode(LoadingView.MODE_HIDDEN);
            }
            else {
                if (!refresh)
                    loadingView.setMode(LoadingView.MODE_LOADING);
            }
            if (!refresh)
                syncEmpty();

            getApp().getNotificationManager().loadMore(new NotificationManager.RequestListener() {
                @Override
                public void onResponse(List<NotificationItem> items) {
                    isLoading = false;
                    adapter.hideLoading();
                    loadingView.setMode(LoadingView.MODE_HIDDEN);
                    swipeRefreshLayout.setRefreshing(false);
                    if (items != null) {
                        // Only when the list was empty is the first returned item's id passed to
                        // markSeenFrom.
                        if (adapter.getItemCount() == 0 && items.size() > 0)
                            getApp().getNotificationManager().markSeenFrom(items.get(0).getId());

                        // On refresh the response replaces the rows; otherwise it is added to
                        // them.
                        if (refresh)
                            adapter.setItems(items);
                        else
                            adapter.addItems(items);
                    } else if (adapter.getItemCount() == 0) {
                        loadingView.setMode(LoadingView.MODE_ERROR);
                    } else if (refresh) {
                        adapter.clear();
                        loadingView.setMode(LoadingView.MODE_ERROR);
                    }
                    syncEmpty();
                }
            });
        }
    }

    @Override
    public void onUserClick(User user) {
        navigate(ProfileLauncher.forUser(user));
    }

    @Override
    public void onItemClick(NotificationItem item) {
        // The manager is told about a click only the first time an item is opened.
        if (!item.isClicked())
            getApp().getNotificationManager().markClicked(item);

        switch (item.getType()) {
            case FeedAdapter.TYPE_ACHIEVEMENT_UNLOCKED:
                navigate(ProfileFragment.forBadge(item.getUser(), item.getAchievement().getId()));
                break;
            case FeedAdapter.TYPE_FOLLOWING:
                navigate(ProfileLauncher.forUser(item.getActionUser().getId()));
                break;
            case FeedAdapter.TYPE_POSTED_QUESTION:
            case FeedAdapter.TYPE_POSTED_ANSWER:
            case FeedAdapter.TYPE_UPVOTE_POST:
                int parentId = item.getPost().getParentId();
                // A post with parent id 0 opens a thread built from the post itself; otherwise the
                // thread is opened by its parent's id.
                if (parentId == 0)
                    navigate(DiscussionThreadFragment.create(item.getPost(), true));
                else
                    navigate(DiscussionThreadFragment.create(parentId));
                break;
            case FeedAdapter.TYPE_UPVOTE_CODE:
                navigate(CodeManager.createFragment(item.getCode().getId(), item.getCode().getLanguage()));
                break;
            case FeedAdapter.TYPE_STARTED_CHALLENGE:
            case FeedAdapter.TYPE_COMPLETED_CHALLENGE:
                navigate(ResultFragment.forNotifications(item.getContest().getId()));
                break;
            // Other types only get marked clicked and open nothing.
            default:
                break;
        }
    }

    private void syncEmpty() {
        // The empty view is visible only while the loading view's mode is 0 and the adapter holds
        // no rows, and is gone otherwise.
        emptyView.setVisibility(loadingView.getMode() == 0
                && adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.notifications_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_mark_read) {
            getApp().getNotificationManager().markAllClicked();
            // markAllClicked changes item state without telling the adapter, so every row is
            // redrawn here.
            adapter.notifyDataSetChanged();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
