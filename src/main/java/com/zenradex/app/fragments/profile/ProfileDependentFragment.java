/*
 * Serves as the base for fragments nested in a ProfileFragment that show its profile. Once the
 * view exists, it registers with the parent as a profile listener, then either uses the profile
 * the parent already holds or shows loading and asks the parent to load one. Every update passes
 * through the final onProfileUpdated, which hides the loading view and hands the profile to
 * onProfileLoaded, or shows an error when the profile is null; retry reloads through the parent.
 */
package com.zenradex.app.fragments.profile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.zenradex.app.R;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.UserManager;
import com.zenradex.core.models.Profile;

public abstract class ProfileDependentFragment extends AppFragment implements UserManager.ProfileListener {

    private ProfileFragment profileFragment;
    private LoadingView loadingView;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The subclass layout must contain a LoadingView with this id.
        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                loadingView.setMode(LoadingView.MODE_LOADING);
                toggleEmptyView(false);
                profileFragment.load();
            }
        });
        loadingView.setErrorRes(R.string.internet_connection_failed);
        loadingView.setLoadingRes(R.string.loading);

        // Under any other parent, no listener is registered and nothing is loaded.
        if (getParentFragment() instanceof ProfileFragment) {
            profileFragment = (ProfileFragment) getParentFragment();
            profileFragment.addListener(this);
            Profile profile = profileFragment.getProfile();
            if (profile != null) {
                onProfileUpdated(profile);
            } else {
                loadingView.setMode(LoadingView.MODE_LOADING);
                toggleEmptyView(false);
                profileFragment.load();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        loadingView.setOnRetryListener(null);
        if (profileFragment != null) {
            // Unregistering stops the parent from calling into this fragment after its loading
            // view is gone.
            profileFragment.removeListener(this);
            profileFragment = null;
        }
    }

    @Override
    public final void onProfileUpdated(Profile profile) {
        if (profile != null) {
            loadingView.setMode(LoadingView.MODE_HIDDEN);
            onProfileLoaded(profile);
        } else
            loadingView.setMode(LoadingView.MODE_ERROR);

        // Subclasses may override toggleEmptyView, which is told whether a profile is present and
        // does nothing by default.
        toggleEmptyView(profile != null);
    }

    protected void collapseHeader() {
        if (profileFragment != null)
            profileFragment.collapseHeader();
    }

    protected void toggleEmptyView(boolean isShown) { }

    public abstract void onProfileLoaded(Profile profile);
}
