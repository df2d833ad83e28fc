/*
 * Lists achievements in a vertical RecyclerView with dividers, optionally highlighting one and
 * scrolling to it. create serializes the list to JSON with Gson and stores it in the arguments
 * together with an index. onCreate parses them back and builds the adapter. The adapter is built
 * in onCreate rather than onCreateView, so a recreated view reattaches the same adapter and
 * selection.
 */
package com.zenradex.app.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenradex.app.R;
import com.zenradex.app.adapters.AchievementAdapter;
import com.zenradex.app.views.DividerItemDecoration;
import com.zenradex.core.models.Achievement;
import com.zenradex.core.util.BundleBuilder;

import java.util.ArrayList;
import java.util.List;

public class AchievementsFragment extends AppFragment {

    private static final String ARG_ACHIEVEMENTS = "achievements";
    private static final String ARG_POSITION = "position";

    private AchievementAdapter adapter;
    private List<Achievement> achievements;
    private int position;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_achievements);

        Bundle args = getArguments();
        // Reset first so a fragment without arguments still ends up with an empty list and no
        // selection.
        achievements = null;
        position = -1;
        if (args != null) {
            // A missing string parses to null, which the check below turns into an empty list.
            achievements = new Gson().fromJson(args.getString(ARG_ACHIEVEMENTS),
                    new TypeToken<List<Achievement>>() {}.getType());
            position = args.getInt(ARG_POSITION, -1);
        }
        if (achievements == null)
            achievements = new ArrayList<>();

        adapter = new AchievementAdapter(getContext());
        adapter.setAchievements(achievements);
        // The index is bounds-checked before use; with 2 achievements, position 3 or -1 selects
        // nothing. The adapter is given the achievement's id rather than the index.
        if (position >= 0 && position < achievements.size())
            adapter.setSelected(achievements.get(position).getId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_achievements, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);

        // The adapter reports -1 when nothing is selected; otherwise the list opens with the
        // selected row in view.
        if (adapter.getSelectedPosition() != -1)
            layoutManager.scrollToPosition(adapter.getSelectedPosition());

        return view;
    }

    /**
     * The list travels as a JSON string and is parsed back in onCreate.
     */
    public static AchievementsFragment create(List<Achievement> achievements, int position) {
        AchievementsFragment fragment = new AchievementsFragment();
        fragment.setArguments(new BundleBuilder()
                .putString(ARG_ACHIEVEMENTS, new Gson().toJson(achievements))
                .putInt(ARG_POSITION, position)
                .toBundle());
        return fragment;
    }
}
