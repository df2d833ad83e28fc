/*
 * Builds the top-level pager with five tabs: learn, play, code, discuss and profile. The tabs are
 * registered in that order. It is marked as an entry point with the menu enabled, and it opens on
 * the code tab by default.
 */
package com.zenradex.app.fragments.profile;

import android.os.Bundle;

import com.zenradex.app.R;
import com.zenradex.app.fragments.CourseFragment;
import com.zenradex.app.fragments.PagerFragment;
import com.zenradex.app.fragments.challenge.PlayFragment;
import com.zenradex.app.fragments.discussion.DiscussionFragment;
import com.zenradex.app.fragments.playground.CodesFragment;

public class HomeFragment extends PagerFragment {

    private static final String SELECTION_KEY = "Home";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tabs are added only when there is no saved state.
        if (savedInstanceState == null) {
            addFragment(R.string.home_tab_learn, R.drawable.tab_learn, CourseFragment.class, null);
            addFragment(R.string.home_tab_play, R.drawable.tab_play, PlayFragment.class, null);
            addFragment(R.string.home_tab_code, R.drawable.tab_practice, CodesFragment.class, null);
            addFragment(R.string.home_tab_discuss, R.drawable.tab_discuss, DiscussionFragment.class, null);
            addFragment(R.string.home_tab_profile, R.drawable.tab_profile, ProfileFragment.class, null);
        }
    }

    @Override
    protected String getSelectionKey() {
        return SELECTION_KEY;
    }

    @Override
    protected int getDefaultPage() {
        // Zero-based, so this is the third tab added, `CodesFragment`.
        return 2;
    }

    @Override
    public boolean isEntryPoint() {
        return true;
    }

    @Override
    public boolean isMenuEnabled() {
        return true;
    }
}
