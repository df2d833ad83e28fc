/*
 * Picks which profile screen to build for a user. When the app reports isOneApp, it uses the
 * ProfileFragment in the profile package; otherwise it uses the ProfileFragment in this package.
 * Each overload passes its argument unchanged to the matching factory. The no-argument form builds
 * the profile-package fragment with no arguments, and the other class's factory with the signed-in
 * user's id.
 */
package com.zenradex.app.fragments;

import android.support.v4.app.Fragment;

import com.zenradex.app.App;
import com.zenradex.core.models.IUserItem;
import com.zenradex.core.models.User;

public class ProfileLauncher {

    /**
     * Only the static factory methods are meant to be used, so no instance can be created.
     */
    private ProfileLauncher() {
    }

    public static Fragment forUser(IUserItem item) {
        if (App.getInstance().isOneApp()) {
            return com.zenradex.app.fragments.profile.ProfileFragment.forUser(item);
        }

        return ProfileFragment.forUser(item);
    }

    public static Fragment forUser(User user) {
        if (App.getInstance().isOneApp()) {
            return com.zenradex.app.fragments.profile.ProfileFragment.forUser(user);
        }

        return ProfileFragment.forUser(user);
    }

    public static Fragment forUser(int id) {
        if (App.getInstance().isOneApp()) {
            return com.zenradex.app.fragments.profile.ProfileFragment.forUser(id);
        }

        return ProfileFragment.forUser(id);
    }

    public static Fragment forUser() {
        if (App.getInstance().isOneApp()) {
            return new com.zenradex.app.fragments.profile.ProfileFragment();
        }

        return ProfileFragment.forUser();
    }
}
