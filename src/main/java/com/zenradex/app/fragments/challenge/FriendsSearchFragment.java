/*
 * Searches players by name through "Challenge/FindPlayers", optionally filtered by course, and
 * lists the matches; tapping one opens ResultFragment for that user, and a separate button opens a
 * random opponent. A search runs only when a query is submitted, plus once on each view creation
 * with the last submitted text, which starts out empty. A non-cancelable dialog for the challenge
 * limit can send the user home.
 */
package com.zenradex.app.fragments.challenge;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.adapters.challenge.SearchFriendsAdapter;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.views.DividerItemDecoration;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.models.User;
import com.zenradex.core.web.GetUsersResult;
import com.zenradex.core.web.ParamMap;

public class FriendsSearchFragment extends AppFragment
        implements SearchFriendsAdapter.OnFeedItemClickListener {

    public final static String ARG_COURSE_ID = "course_id";

    private RecyclerView recyclerView;
    private Button randomPlayer;
    private SearchFriendsAdapter adapter;
    private TextView noUserText;
    private LoadingView loadingView;
    private SearchView searchBar;
    /**
     * Last submitted query, held in the fragment rather than the view, so a recreated view repeats
     * it; "" until the first submit.
     */
    private String lastSearchingText = "";
    private Integer courseId;

    public FriendsSearchFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // -1 marks an absent argument and becomes null, as does having no arguments at all.
            courseId = getArguments().getInt(ARG_COURSE_ID, -1);
            if (courseId == -1)
                courseId = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_friends, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        searchBar = (SearchView) view.findViewById(R.id.search_view);
        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.no_internet_connection_message);
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                // Retry uses the text currently in the search box, which can differ from
                // lastSearchingText.
                loadPlayers(searchBar.getQuery().toString());
            }
        });
        randomPlayer = (Button) view.findViewById(R.id.random_player);
        randomPlayer.setClickable(true);
        noUserText = (TextView) view.findViewById(R.id.no_user_text);
        randomPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigate(ResultFragment.forRandom(courseId));
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new SearchFriendsAdapter(getContext());
        adapter.setOnFeedItemClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        searchBar.setQueryHint(getResources().getString(R.string.challenge_player_search_bar_hint_text));
        // Only submit triggers a search; typing alone does nothing. Returning false leaves default
        // handling to the SearchView.
        searchBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                lastSearchingText = query;
                recyclerView.setVisibility(View.GONE);
                loadPlayers(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        // The list stays hidden until the first reply decides between results and the no-user
        // text.
        recyclerView.setVisibility(View.GONE);
        loadPlayers(lastSearchingText);
        return view;
    }

    /**
     * Shows the loader, then on success shows either the no-user text or the new results; failure
     * switches to the retryable error and leaves the list's visibility unchanged.
     */
    public void loadPlayers(String query) {
        noUserText.setVisibility(View.GONE);
        loadingView.setMode(LoadingView.MODE_LOADING);
        getApp().getWebService().request(GetUsersResult.class, "Challenge/FindPlayers",
                ParamMap.create()
                        .add("name", query)
                        .add("courseId", courseId),
                new Response.Listener<GetUsersResult>() {
                    @Override
                    public void onResponse(GetUsersResult response) {
                        if (response.isSuccessful()) {
                            loadingView.setMode(LoadingView.MODE_HIDDEN);
                            // On an empty result the adapter is not updated, so earlier rows
                            // remain in it, only hidden.
                            if (response.getUsers().size() == 0) {
                                recyclerView.setVisibility(View.GONE);
                                noUserText.setVisibility(View.VISIBLE);
                            } else {
                                noUserText.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                                adapter.setUsers(response.getUsers());
                            }
                        } else {
                            loadingView.setMode(LoadingView.MODE_ERROR);
                        }
                    }
                });
    }

    @Override
    public void onItemClick(User user) {
        navigate(ResultFragment.forUser(user, courseId));
    }

    /**
     * Non-cancelable dialog whose positive button navigates home; it returns true unconditionally.
     */
    public boolean showChallengeLimitPopUp() {
        MessageDialog.build(getContext())
                .setTitle(R.string.challenge_limit_popUp_title)
                .setMessage(R.string.challenge_limit_popUp_text)
                .setPositiveButton(R.string.challenge_dialog_positive_button_text)
                .setCancelable(false)
                .setListener(new MessageDialog.Listener() {
                    @Override
                    public void onResult(int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            navigateHome();
                        }
                    }
                })
                .create()
                .show(getChildFragmentManager());
        return true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hides the soft keyboard each time the page becomes visible, so a keyboard left open by
        // the search box is closed.
        if (isVisibleToUser) {
            App.getInstance().hideSoftKeyboard();
        }
    }
}
