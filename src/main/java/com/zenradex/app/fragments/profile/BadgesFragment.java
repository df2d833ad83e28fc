/*
 * Shows a profile's badges in a RecyclerView that switches between a seven-column grid and a
 * one-column detailed list. When the profile loads, the adapter receives its badges, and a badge
 * named by the selected-id argument is treated as clicked. A click schedules a glow on that item
 * and switches to the detailed list. After 400 ms it collapses the header and scrolls to the item.
 */
package com.zenradex.app.fragments.profile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenradex.app.R;
import com.zenradex.app.adapters.BadgeAdapter;
import com.zenradex.app.views.DividerItemDecoration;
import com.zenradex.core.models.Achievement;
import com.zenradex.core.models.Profile;

public class BadgesFragment extends ProfileDependentFragment implements BadgeAdapter.Listener {

    /**
     * Argument key for a badge to open on load; onProfileLoaded reads the same literal key.
     */
    public static final String ARG_SELECTED_BADGE_ID="selected_badge_id";
    private BadgeAdapter adapter;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private View emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new BadgeAdapter(getContext());
        adapter.setListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_badges, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        emptyView = view.findViewById(R.id.empty_view);

        // Starts in grid mode with seven columns, matching onSwitchViewClick(false).
        layoutManager = new GridLayoutManager(getContext(), 7);
        adapter.setDetailedView(false);
        // The anonymous lookup reads layoutManager's current span count, so in list mode (span 1)
        // every item takes one span.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The first item spans the full row
                return position == 0 ? layoutManager.getSpanCount() : 1;
            }
        });

        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        return view;

    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Replaces the anonymous lookup, which as an inner class holds a reference to this
        // fragment.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.DefaultSpanSizeLookup());
    }

    @Override
    public void onProfileLoaded(Profile profile) {
        adapter.setAchievements(profile.getBadges());
        if(getArguments()!=null) {
            // Defaults to -1 when the key is absent.
            int badgeId=getArguments().getInt("selected_badge_id",-1);
            for (Achievement achievement :profile.getBadges())
            {
                if(achievement.getId()==badgeId) {
                    onItemClick(achievement);
                    // Stops at the first badge whose id matches.
                    return;
                }
            }
        }
    }

    @Override
    protected void toggleEmptyView(boolean isEmpty) {
        emptyView.setVisibility(isEmpty && adapter.getItemCount() == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(Achievement achievement) {
        // The position is looked up before the layout switch and captured as final for the delayed
        // runnable.
        final int position = adapter.getItemPosition(achievement);
        adapter.scheduleGlow(position);
        onSwitchViewClick(true);

        // The scroll runs 400 ms later, after the span change and item refresh have been
        // requested.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                collapseHeader();
                layoutManager.smoothScrollToPosition(recyclerView, null, position);
            }
        }, 400);
    }

    @Override
    public void onSwitchViewClick(boolean detailed) {
        if (detailed) {
            adapter.setDetailedView(true);
            layoutManager.setSpanCount(1);
        }
        else {
            adapter.setDetailedView(false);
            layoutManager.setSpanCount(7);
        }
        // Rebinds every item because each one's layout depends on the detailed flag.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }
}
