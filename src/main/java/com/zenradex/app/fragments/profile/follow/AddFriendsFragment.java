/*
 * Shows the follow pager with a plain entry and no entry-point status, so every tab it creates
 * receives a false onboarding flag.
 */
package com.zenradex.app.fragments.profile.follow;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenradex.app.fragments.AppFragment;

public class AddFriendsFragment extends FollowFragment {

    @Override
    public AppFragment.Entry getEntry(Fragment fragment) {
        return new AppFragment.Entry();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean isEntryPoint() {
        return false;
    }
}
