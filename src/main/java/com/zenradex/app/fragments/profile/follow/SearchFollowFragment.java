/*
 * Searches users on the server with the current query text. A submit clears the list and reloads
 * it, and since local search is off, typing only restores the empty-query results when the text is
 * cleared.
 */
package com.zenradex.app.fragments.profile.follow;

import com.android.volley.Response;
import com.zenradex.core.web.GetUsersProfileResult;
import com.zenradex.core.web.ParamMap;

public class SearchFollowFragment extends FollowFragmentBase {

    @Override
    protected void request(final Response.Listener<GetUsersProfileResult> listener) {
        getApp().getWebService().request(GetUsersProfileResult.class,
                "Profile/SearchUsers",
                ParamMap.create()
                        .add("query", getQuery()), listener);
    }

    @Override
    protected boolean isSingleLoad() {
        return true;
    }

    @Override
    protected void onQueryChanged() {
        invalidate();
        loadMore();
    }

    @Override
    protected boolean allowLocalSearch() {
        return false;
    }
}
