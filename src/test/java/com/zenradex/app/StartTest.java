/*
 * Checks that ProfileActivity, after Robolectric's setup has created, started and resumed it,
 * comes to show an OnboardingFragment whose view is on screen.
 */
package com.zenradex.app;

import com.zenradex.ServerTest;
import com.zenradex.app.fragments.profile.OnboardingFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

public class StartTest extends ServerTest {

    @Test
    public void launcherShowsOnboardingToANewUser() throws Exception {
        final ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getCurrentFragment() instanceof OnboardingFragment;
            }
        });
        // The wait checks only the fragment's type; isShown also needs the view and all its
        // ancestors to be visible and attached to a window.
        assertTrue(activity.getCurrentFragment().getView().isShown());
    }
}
