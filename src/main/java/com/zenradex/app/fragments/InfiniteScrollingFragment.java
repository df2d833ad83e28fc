/*
 * Base class for list screens that load more rows as the user nears the end of the list. After the
 * view is created it finds the view with id recycler_view and checks the position on every
 * downward scroll and whenever the fragment becomes visible. Subclasses supply loadMore. When the
 * fragment is nested inside a parent, the first check waits until setUserVisibleHint marks it
 * visible.
 */
package com.zenradex.app.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenradex.app.R;

public abstract class InfiniteScrollingFragment extends AppFragment {

    private RecyclerView recyclerView;
    private ScrollListener scrollListener;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Holds the last value from setUserVisibleHint, which lets a nested fragment put off its first
     * load.
     */
    private boolean visibleInParent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scrollListener = new ScrollListener();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Only a LinearLayoutManager is kept, because checkLoad needs its last-visible-position
        // lookup.
        if ( recyclerView.getLayoutManager() instanceof LinearLayoutManager)
            linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(scrollListener);
        // A top-level fragment checks at once, so a first page too short to fill the screen can
        // still trigger a load.
        if (getParentFragment() == null || visibleInParent)
            checkLoad();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the reference stops setUserVisibleHint from checking a view that has been torn
        // down.
        recyclerView.removeOnScrollListener(scrollListener);
        recyclerView = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visibleInParent = isVisibleToUser;
        if (visibleInParent && recyclerView != null)
            checkLoad();
    }

    /**
     * Can run on every downward scroll event while the end is in range, not just once per page.
     */
    protected abstract void loadMore();

    /**
     * A negative offset from the item count; subclasses can override it to load earlier or later.
     */
    protected int getLoadTriggerItem() {
        return -5;
    }

    protected void checkLoad() {
        int count = linearLayoutManager.getItemCount();
        int position = linearLayoutManager.findLastVisibleItemPosition();
        // For example, with 20 items and an offset of -5, this loads once the last visible
        // position reaches 15.
        if (count + getLoadTriggerItem() <= position)
            loadMore();
    }

    private class ScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Upward and zero-distance scrolls skip the check.
            if (dy <= 0)
                return;
            checkLoad();
        }

    }

}
