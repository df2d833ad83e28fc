/*
 * Shows the current course's glossary as a vertical list and marks this page as menu-enabled and
 * tied to the glossary navigation item. The list is read from the course manager each time the
 * view is created, so it reflects the course loaded at that moment.
 */
package com.zenradex.app.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.adapters.GlossaryAdapter;
import com.zenradex.core.models.Glossary;

import java.util.List;

public class GlossaryFragment extends AppFragment {

    protected List<Glossary> glossaryItemsList;
    protected RecyclerView glossaryListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_glossary);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_glossary, container, false);

        // Read through the app singleton on each onCreateView call.
        glossaryItemsList = App.getInstance().getCourseManager().getCourse().getGlossary();

        glossaryListView = (RecyclerView) view.findViewById(R.id.glossary_list);
        glossaryListView.setLayoutManager(new LinearLayoutManager(getContext()));

        GlossaryAdapter adapter = new GlossaryAdapter(getContext(), glossaryItemsList);
        glossaryListView.setAdapter(adapter);

        return view;
    }

    @Override
    public int getMenuId() {
        // Ties this page to the glossary entry in the navigation menu.
        return R.id.navigation_action_glossary;
    }

    @Override
    public boolean isMenuEnabled() {
        return true;
    }

}
