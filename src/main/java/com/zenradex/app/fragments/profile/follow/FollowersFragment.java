/*
 * Pages through either the followers or the followed users of one profile, chosen by the mode
 * argument, with 20 per request by default. Each request sends the adapter's current row count as
 * the start index, so successive loadMore calls continue where the list ends. Paging stops when a
 * page returns fewer users than requested.
 */
package com.zenradex.app.fragments.profile.follow;

import android.os.Bundle;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.core.web.GetUsersProfileResult;
import com.zenradex.core.web.ParamMap;

public class FollowersFragment extends FollowFragmentBase {

    public static final String ARG_PROFILE_ID = "profile_id";
    public static final String ARG_MODE = "mode";

    public static final int MODE_FOLLOWERS = 1;
    public static final int MODE_FOLLOWING = 2;

    private int mode;
    private int profileId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Missing arguments leave profile id 0 and mode followers; any mode other than
            // MODE_FOLLOWERS requests the following list.
            profileId = getArguments().getInt(ARG_PROFILE_ID, 0);
            mode = getArguments().getInt(ARG_MODE, MODE_FOLLOWERS);
        }
    }

    protected void request(final Response.Listener<GetUsersProfileResult> listener) {
        getApp().getWebService().request(GetUsersProfileResult.class,
                mode == MODE_FOLLOWERS ? "Profile/GetFollowers" : "Profile/GetFollowing",
                ParamMap.create()
                        .add("id", profileId)
                        .add("index", getLoadedCount())
                        .add("count", getLoadCount()), listener);
    }

    @Override
    protected int getEmptyTextRes() {
        return mode == MODE_FOLLOWERS ? R.string.followers_empty : R.string.following_empty;
    }

    @Override
    protected boolean allowProfileClick() {
        // Profile clicks stay enabled here even when the onboarding flag is set.
        return true;
    }

    protected int getLayoutRes() {
        return R.layout.fragment_followers;
    }
}
