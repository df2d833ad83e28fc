/*
 * Grid of similar courses loaded through the web service's GetSimilarCourses request. The adapter
 * is created in onCreate, so it lives as long as the fragment, and onCreateView rebuilds the grid
 * around it and calls update. The LoadingView shows loading or error only while the adapter is
 * empty; once items exist, a failed refresh leaves the old list visible. Orientation changes
 * re-read the column count from resources.
 */
package com.zenradex.app.fragments;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.adapters.SimilarAdapter;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.web.GetSimilarCoursesResult;

public class SimilarFragment extends AppFragment {

    private RecyclerView mRecyclerView;
    private SimilarAdapter mAdapter;
    private LoadingView mLoadingView;
    private GridLayoutManager layoutManager;
    /**
     * Read by the span lookup on every layout pass and refreshed in onOrientationChange.
     */
    private int itemsPerRow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_similar);
        mAdapter = new SimilarAdapter(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_similar, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mLoadingView = (LoadingView) view.findViewById(R.id.loading_view);

        itemsPerRow = getResources().getInteger(R.integer.lesson_items_per_row);
        layoutManager = new GridLayoutManager(getContext(), itemsPerRow);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Item size maps to columns. Example: with 3 columns, a size-2 item still takes 1
                // of 3. Any size other than 1 or 2 also takes 1.
                int type = mAdapter.getItemSize(position);
                switch (type) {
                    case 1:
                        return 1;
                    case 2:
                        // large items span the whole row only in two-column layouts
                        return itemsPerRow == 2 ? 2 : 1;
                }
                return 1;
            }
        });

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);

        mLoadingView.setErrorRes(R.string.internet_connection_failed);
        mLoadingView.setLoadingRes(R.string.loading);
        // Retry from the error state repeats the same request.
        mLoadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });

        // A request starts every time the view is created, including when the adapter already
        // holds items.
        update();
        return view;
    }

    private void update() {
        // With items already shown, the refresh runs without the loading indicator.
        if (mAdapter.getItemCount() == 0)
            mLoadingView.setMode(LoadingView.MODE_LOADING);

        App.getInstance().getWebService().request(
                GetSimilarCoursesResult.class, "GetSimilarCourses", null, new Response.Listener<GetSimilarCoursesResult>() {
                    @Override
                    public void onResponse(GetSimilarCoursesResult response) {
                        if (response.isSuccessful()) {
                            // Emptiness is measured before setItems so that the layout animation
                            // plays only on the first fill.
                            boolean wasEmpty = mAdapter.getItemCount() == 0;
                            mAdapter.setItems(response.getCourses());
                            mLoadingView.setMode(LoadingView.MODE_HIDDEN);
                            if (wasEmpty)
                                mRecyclerView.scheduleLayoutAnimation();
                        } else if (mAdapter.getItemCount() == 0) {
                            mLoadingView.setMode(LoadingView.MODE_ERROR);
                        }
                    }
                });
    }

    @Override
    public void onOrientationChange(int orientation) {
        super.onOrientationChange(orientation);
        // layoutManager is null until onCreateView has run, so an earlier orientation change does
        // nothing here.
        if (layoutManager != null) {
            itemsPerRow = getResources().getInteger(R.integer.lesson_items_per_row);
            layoutManager.setSpanCount(itemsPerRow);
        }
    }

    @Override
    public int getMenuId() {
        return R.id.navigation_action_similar;
    }

    @Override
    public boolean isMenuEnabled() {
        return true;
    }
}
