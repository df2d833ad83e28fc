/*
 * Pager hosting three follow tabs (suggested search, Facebook and contacts), all created from one
 * arguments bundle whose onboarding flag comes from isEntryPoint. It returns true here, so each
 * tab shows its continue footer and disables profile clicks; a subclass returning false gets the
 * opposite.
 */
package com.zenradex.app.fragments.profile.follow;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.PagerFragment;

public class FollowFragment extends PagerFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pages are added only on first creation, not when saved state is passed in.
        if (savedInstanceState == null) {
            final Bundle bundle = new Bundle();
            bundle.putBoolean(FollowFragmentBase.ARG_IS_ONBOARDING, isEntryPoint());
            addFragment("Suggested", SearchFollowFragment.class, bundle);
            addFragment("Facebook", FacebookFollowFragment.class, bundle);
            addFragment("Contacts", ContactsFollowFragment.class, bundle);
        }
    }

    @Override
    public AppFragment.Entry getEntry(Fragment fragment) {
        return AppFragment.Entry.withNoAnimations();
    }

    @Override
    public String getName() {
        return "Follow Peer Coders";
    }

    @Override
    public boolean isEntryPoint() {
        return true;
    }

    @Override
    public boolean setsToolbarTitle() {
        return false;
    }
}
