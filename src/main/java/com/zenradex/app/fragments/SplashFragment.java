/*
 * Splash screen that plays a loading animation while two asynchronous steps run: app
 * initialization and an account query through XAppManager. Navigation home happens in
 * completeInitialization only once both have finished and the fragment is alive; it is called from
 * each step's callback and from onResume, so whichever finishes last, or a later resume, triggers
 * it. An initialization error shows a retry dialog that reruns initialize.
 */
package com.zenradex.app.fragments;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.xapp.XAppManager;

import java.util.List;

public class SplashFragment extends AppFragment {

    private boolean isAppInitialized;
    /**
     * xAppUsers stays null until the query ends; isXAppRunning stops a retry from starting a
     * second query.
     */
    private boolean isXAppRunning;
    private List<XAppManager.User> xAppUsers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_splash, container, false);
        ImageView imageView = view.findViewById(R.id.splash_logo_image);
        imageView.setBackgroundResource(R.drawable.loading_animation);
        ((AnimationDrawable) imageView.getBackground()).start();
        return view;
    }

    private void initialize() {
        getApp().initialize(new App.InitializationListener() {
            @Override
            public void onSuccess() {
                isAppInitialized = true;
                completeInitialization();
            }

            @Override
            public void onError() {
                MessageDialog.build(getContext())
                        .setTitle(R.string.no_internet_connection_title)
                        .setMessage(R.string.no_internet_connection_message)
                        .setPositiveButton(R.string.action_retry)
                        .setListener(new MessageDialog.Listener() {
                            @Override
                            public void onResult(int result) {
                                // Any dialog result retries; the rerun skips the account query if
                                // it is still running or already done.
                                initialize();
                            }
                        })
                        .show(getChildFragmentManager());
            }
        });

        if (!isXAppRunning && xAppUsers == null) {
            isXAppRunning = true;
            getApp().getXAppManager().queryAccounts(new XAppManager.QueryListener() {
                @Override
                public void onQueryEnded(List<XAppManager.User> users) {
                    isXAppRunning = false;
                    xAppUsers = users;
                    completeInitialization();
                }
            });
        }
    }

    private void completeInitialization() {
        if (isAppInitialized && xAppUsers != null) {
            // Results arriving while the fragment is not alive are not lost: onResume calls this
            // again.
            if (!isAlive())
                return;

            navigateHome();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        completeInitialization();
    }

    @Override
    public boolean isEntryPoint() {
        return true;
    }

    @Override
    public boolean isMenuBlocked() {
        return true;
    }

    @Override
    public boolean isToolbarEnabled() {
        return false;
    }

}
