/*
 * Shows a challenge feed in a list under a header with the current user's avatar and name, and
 * lets a spinner pick which feed to load. Creating the view inflates the layout, looks up the
 * header views, fills them, then fits the spinner with three labels. Each spinner selection maps
 * its position to a pair of flags for sendRequest. That method fetches the feed through the app's
 * web service and, on success, builds a new adapter and layout manager on the recycler view.
 */
package com.zenradex.app.fragments.challenge;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.adapters.challenge.PracticeAdapter;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.core.ImageManager;
import com.zenradex.core.web.GetPracticeResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.WebService;

import java.util.ArrayList;
import java.util.Arrays;

public class PracticeFragment extends AppFragment {

    private PracticeAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager layoutManager;
    private Spinner spinner;
    private ImageView userImage;
    private TextView userName;
    private TextView userLevel;
    private View rootView;

    /**
     * Spinner labels; positions 0, 1 and 2 map to the flag pairs (false,false), (true,false) and
     * (false,true) in the listener below.
     */
    private String[] data = {"Recomended", "Completed", "Failed"};

    private boolean completed = false;
    private boolean notCompleted = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be set before init, setValues and sendRequest, which all look up views
        // through it.
        rootView = inflater.inflate(R.layout.fragment_challenge_practice, container, false);
        setName(R.string.page_title_challenges);
        init();
        setValues();

        // The spinner gets its adapter before its listener, so every load comes from a selection
        // callback.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_expandable_list_item_1, data);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Positions outside 0 to 2 fall through the switch and send no request.
                switch (position) {
                    case 0:
                        sendRequest(false, false);
                        break;
                    case 1:
                        sendRequest(true, false);
                        break;
                    case 2:
                        sendRequest(false, true);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });



        return rootView;
    }

    /**
     * Must run before setValues, which writes into userImage and userName.
     */
    public void init() {
        spinner = (Spinner) rootView.findViewById(R.id.spinner);
        userImage = (ImageView) rootView.findViewById(R.id.profile_image);
        userName = (TextView) rootView.findViewById(R.id.profile_name);
        userLevel = (TextView) rootView.findViewById(R.id.profile_level);
    }

    /**
     * Sends the two flags as request parameters and handles the reply asynchronously; an
     * unsuccessful reply leaves the current list unchanged.
     */
    public void sendRequest(boolean completed, boolean notCompleted) {
        WebService ws = App.getInstance().getWebService();
        ws.request(GetPracticeResult.class, "Challenge/GetChallengeFeed", ParamMap.create()
                .add("completed", completed)
                .add("notCompleted", notCompleted), new Response.Listener<GetPracticeResult>() {
            @Override
            public void onResponse(GetPracticeResult response) {
                if (response.isSuccessful()) {
                    // The feed array is copied into a fresh ArrayList so the adapter gets its own
                    // list.
                    ArrayList contests = new ArrayList<>(Arrays.asList(response.getFeed()));
                    // Each successful reply replaces the adapter and layout manager, so older rows
                    // are dropped rather than merged.
                    mAdapter = new PracticeAdapter(getContext(), contests);
                    mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
                    layoutManager =  new LinearLayoutManager(getContext());
                    mRecyclerView.setLayoutManager(layoutManager);
                    mRecyclerView.setAdapter(mAdapter);
                }
            }
        });
    }

    /**
     * With an avatar, the bitmap arrives later through the image manager listener; without one, a
     * bundled drawable is shown at once with its padding cleared.
     */
    public void setValues() {
        if (App.getInstance().getUserManager().hasAvatar()) {
            App.getInstance().getImageManager()
                    .getAvatar(App.getInstance().getUserManager().getId(), new ImageManager.Listener(){

                        @Override
                        public void onResult(Bitmap result) {
                            userImage.setImageBitmap(result);
                        }
                    });
        } else {
            userImage.setImageResource(R.drawable.user);
            userImage.setPadding(0, 0, 0, 0);
        }
        userName.setText(App.getInstance().getUserManager().getName());
    }

}
