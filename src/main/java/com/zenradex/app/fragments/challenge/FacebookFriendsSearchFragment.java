/*
 * Loads the user's Facebook friends from "Challenge/GetFacebookFriends", optionally filtered by
 * course, and lists them; tapping one opens ResultFragment for that user. When the reply's error
 * carries fault 256, a Facebook login button appears instead. Social connection callbacks from
 * SocialInputFragment log in with the access token and then reload. The list is also reloaded when
 * the menu becomes visible and the last successful reply had at most one friend.
 */
package com.zenradex.app.fragments.challenge;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.volley.Response;
import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.adapters.challenge.SearchFriendsAdapter;
import com.zenradex.app.dialogs.LoadingDialog;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.fragments.SocialInputFragment;
import com.zenradex.app.views.DividerItemDecoration;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.models.User;
import com.zenradex.core.web.AuthenticationResult;
import com.zenradex.core.web.GetUsersResult;
import com.zenradex.core.web.ParamMap;

public class FacebookFriendsSearchFragment extends SocialInputFragment
        implements SearchFriendsAdapter.OnFeedItemClickListener {

    public final static String ARG_COURSE_ID = "course_id";

    private LoadingView loadingView;
    private RecyclerView recyclerView;
    private Button loginWithFacebookButton;
    private SearchFriendsAdapter adapter;
    private boolean noInternet;
    private View noResultsFound;

    /**
     * Size of the last successful reply; it stays 0 until one arrives and drives the reload check
     * in setMenuVisibility.
     */
    private int listSize;
    private Integer courseId;

    public FacebookFriendsSearchFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // -1 marks an absent argument and becomes null, so courseId is null both then and when
            // there are no arguments.
            courseId = getArguments().getInt(ARG_COURSE_ID, -1);
            if (courseId == -1)
                courseId = null;
        }
        adapter = new SearchFriendsAdapter(getContext());
        adapter.setOnFeedItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_facebook_friends_search, container, false);
        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        loginWithFacebookButton = (Button) view.findViewById(R.id.login_facebook);
        noResultsFound = view.findViewById(R.id.no_friends);

        // The empty-state button switches the activity to tab 0.
        view.findViewById(R.id.no_friends_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().getActivity().setTab(0);
            }
        });

        loadingView.setErrorRes(R.string.no_internet_connection_message);
        // Retry from the error state simply repeats the request.
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                loadPlayers();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);
        loginWithFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectFacebook();
            }
        });
        loadPlayers();
        return view;
    }

    /**
     * Clears the empty-state view and login button before each request. Success fills the list;
     * failure hides it and shows either the login button (fault 256) or the retryable error.
     */
    public void loadPlayers() {
        noResultsFound.setVisibility(View.GONE);
        loginWithFacebookButton.setVisibility(View.GONE);
        loadingView.setMode(LoadingView.MODE_LOADING);
        getApp().getWebService().request(GetUsersResult.class, "Challenge/GetFacebookFriends",
                ParamMap.create()
                        .add("courseId", courseId),
                new Response.Listener<GetUsersResult>() {
                    @Override
                    public void onResponse(GetUsersResult response) {
                        if (response.isSuccessful()) {
                            listSize = response.getUsers().size();
                            loadingView.setMode(LoadingView.MODE_HIDDEN);
                            adapter.setUsers(response.getUsers());
                            recyclerView.setVisibility(View.VISIBLE);
                            // On an empty reply the list stays visible, but it is empty, and the
                            // no-friends view is shown over it.
                            if (listSize == 0) {
                                noResultsFound.setVisibility(View.VISIBLE);
                            } else {
                                noResultsFound.setVisibility(View.GONE);
                            }
                        } else {
                            recyclerView.setVisibility(View.GONE);
                            if (response.getError().hasFault(256)) {
                                loadingView.setMode(LoadingView.MODE_HIDDEN);
                                loginWithFacebookButton.setVisibility(View.VISIBLE);
                            } else {
                                loadingView.setMode(LoadingView.MODE_ERROR);
                            }
                        }
                    }
                });
    }

    @Override
    protected void onSocialConnectionSuccess(String network, String accessToken, String accessTokenExtra) {
        final LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getChildFragmentManager());
        // A modal loading dialog covers the token login and is dismissed before branching. Success
        // reloads friends; failure goes to handleSocialAuthenticationError.
        getApp().getUserManager().loginWithAccessToken(network, accessToken, accessTokenExtra, new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult result) {
                loadingDialog.dismiss();
                if (result.isSuccessful())
                    loadPlayers();
                else
                    handleSocialAuthenticationError(result);
            }
        });
    }

    @Override
    protected void onSocialConnectionFailure(String network, String fault) {
        MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
    }

    @Override
    public void onItemClick(User user) {
        navigate(ResultFragment.forUser(user, courseId));
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Reloads on becoming visible when at most one friend was listed and the network is up.
        // For example, listSize 0 with the network available hides the list and reloads.
        if (menuVisible && listSize <= 1 && getApp().getWebService().isNetworkAvailable()) {
            recyclerView.setVisibility(View.GONE);
            loadPlayers();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Hides the soft keyboard whenever this page becomes visible to the user.
            App.getInstance().hideSoftKeyboard();
        }
    }
}
