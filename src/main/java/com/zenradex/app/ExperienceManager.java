/*
 * Decides when to show engagement dialogs and records in app storage the ones the user acted on.
 * showProgressPopup gathers the candidate popups whose stored flags are unset and shows one at
 * random. The rate and invite actions set their flags so those popups are not offered again.
 * navigatedHome keeps a persistent count of home navigations. Once per start, which onStart
 * re-arms, it schedules a check that may open SlayFragment, spaced at least 18 hours apart.
 * Dialogs show through the current activity's support fragment manager, so an activity must be
 * attached.
 */
package com.zenradex.app;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;

import com.android.volley.Response;
import com.zenradex.app.dialogs.LevelUpDialog;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.dialogs.NavigationTutorialDialog;
import com.zenradex.app.dialogs.OneAppDialog;
import com.zenradex.app.dialogs.ShareDialog;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.fragments.SlayFragment;
import com.zenradex.app.xapp.XAppReceiver;
import com.zenradex.core.web.MiscServiceResult;
import com.zenradex.core.web.ServiceResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExperienceManager {
    /**
     * Holds the time in milliseconds of the last SlayFragment navigation, or -2 as set by
     * showGetOneAppDialog; -1 when never stored.
     */
    public static final String LAUNCH_POPUP_GET_ONE_APP = "LaunchPopupGetOneApp";

    /**
     * Persisted across sessions, so the tutorial trigger counts home navigations over the app's
     * whole stored history.
     */
    private static final String HOME_NAVIGATION_COUNT = "HomeNavigationCount";
    private static final String LAUNCH_POPUP_ONE_APP = "LaunchPopupOneApp";
    private static final String LAUNCH_POPUP_PLAYGROUND = "LaunchPopupPlayground";
    private static final String LAUNCH_POPUP_PLAYGROUND_2 = "LaunchPopupPlayground2";
    private static final String LAUNCH_POPUP_DISCUSSIONS = "LaunchPopupDiscussions";

    /**
     * Boolean flags; once one is true its popup is no longer offered by showProgressPopup.
     */
    private static final String PROGRESS_POPUP_RATE = "ProgressPopupRate";
    private static final String PROGRESS_POPUP_SHARE = "ProgressPopupShare";
    private static final String PROGRESS_POPUP_LOGIN = "ProgressPopupLogin";

    private App app;

    /**
     * Stays true until the first navigatedHome after construction or after onStart.
     */
    private boolean isFirstNav = true;

    public ExperienceManager(App app) {
        this.app = app;
    }

    public void showLaunchPopup() {

    }

    /**
     * There are at most three candidates: login only for unauthenticated users, and share only
     * outside OneApp. Shuffling gives each an equal chance. Example: an authenticated OneApp user
     * with the rate flag set gets an empty list and no popup. "Not now" sets no flag, so a
     * declined popup can come back later.
     */
    public void showProgressPopup() {
        List<String> availablePopups = new ArrayList<>(5);
        SharedPreferences preferences = app.getStorage().getPreferences();
        if (!app.getUserManager().isAuthenticated()) {
            if (!preferences.getBoolean(PROGRESS_POPUP_LOGIN, false)) {
                availablePopups.add(PROGRESS_POPUP_LOGIN);
            }
        }
        if (!preferences.getBoolean(PROGRESS_POPUP_RATE, false)) {
            availablePopups.add(PROGRESS_POPUP_RATE);
        }
        if (!preferences.getBoolean(PROGRESS_POPUP_SHARE, false) && !app.isOneApp()) {
            availablePopups.add(PROGRESS_POPUP_SHARE);
        }

        if (availablePopups.size() == 0)
            return;

        Collections.shuffle(availablePopups);
        switch (availablePopups.get(0)) {
            case PROGRESS_POPUP_RATE:
                showRatePopup();
                break;
            case PROGRESS_POPUP_SHARE:
                showSharePromptPopup();
                break;
            case PROGRESS_POPUP_LOGIN:
                showLoginPopup();
                break;
        }
    }

    public void showLevelUpPopup(int fromLevel, int fromXp, int toXp) {
        LevelUpDialog.create(fromLevel, fromXp, toXp)
                .show(app.getActivity().getSupportFragmentManager());
    }

    /**
     * Only the positive button acts, and the flag is set inside openStoreAppPage, so dismissing
     * leaves the rate popup eligible.
     */
    public void showRatePopup() {
        MessageDialog.create(app.getActivity(),
                R.string.rate_popup_title,
                R.string.rate_popup_text,
                R.string.action_rate,
                R.string.action_not_now,
                new MessageDialog.Listener() {
                    @Override
                    public void onResult(int result) {
                        if (result == Dialog.BUTTON_POSITIVE) {
                            openStoreAppPage();
                        }
                    }
                })
                .show(app.getActivity().getSupportFragmentManager());
    }

    /**
     * The share flag is set in invokeInviteFriends, only after the user accepts.
     */
    public void showSharePromptPopup() {
        MessageDialog.create(app.getActivity(),
                R.string.share_popup_title,
                R.string.share_popup_text,
                R.string.action_invite,
                R.string.action_not_now,
                new MessageDialog.Listener() {
                    @Override
                    public void onResult(int result) {
                        if (result == Dialog.BUTTON_POSITIVE) {
                            invokeInviteFriends();
                        }
                    }
                })
                .show(app.getActivity().getSupportFragmentManager());
    }

    /**
     * No flag is set here; the login popup is gated only by its stored flag and the user's
     * authentication.
     */
    public void showLoginPopup() {
        MessageDialog.create(app.getActivity(),
                R.string.popup_login_title,
                R.string.popup_login_text,
                R.string.action_login,
                R.string.action_not_now,
                new MessageDialog.Listener() {
                    @Override
                    public void onResult(int result) {
                        if (result == Dialog.BUTTON_POSITIVE) {
                            app.getActivity().navigate(new LoginFragment());
                        }
                    }
                })
                .show(app.getActivity().getSupportFragmentManager());
    }


    /**
     * The flag is written before the store activity is started, so the rate popup is retired as
     * soon as the user accepts.
     */
    public void openStoreAppPage() {
        app.getStorage().setBoolean(PROGRESS_POPUP_RATE, true);
        app.getActivity().startStoreActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + app.getPackageName())));
    }

    public void showPlayPopup() {
        MessageDialog.create(app.getActivity(),
                R.string.play_popup_title,
                R.string.play_popup_text,
                R.string.play_popup_positive,
                R.string.action_later,
                new MessageDialog.Listener() {
                    @Override
                    public void onResult(int result) {
                        if (result == Dialog.BUTTON_POSITIVE) {
                            app.getActivity().navigateHome(1);
                        }
                    }
                })
                .show(app.getActivity().getSupportFragmentManager());
    }

    /**
     * The count rises on every call, and the tutorial opens only when it reaches exactly 2, the
     * second home navigation ever. Its completion Runnable does nothing. Setting isFirstNav to
     * false after the check limits the scheduled check to once until onStart.
     */
    public void navigatedHome() {
        int navigationCount = app.getStorage().getInt(HOME_NAVIGATION_COUNT, 0) + 1;
        app.getStorage().setInt(HOME_NAVIGATION_COUNT, navigationCount);
        if (navigationCount == 2) {
            NavigationTutorialDialog.create(new Runnable() {
                @Override
                public void run() {
                }
            }).show(app.getActivity().getSupportFragmentManager());
        }
        if (isFirstNav) {
            showGetOneAppPage();
        }
        isFirstNav = false;
    }

    /**
     * Re-arms the one-time check in navigatedHome for this start.
     */
    public void onStart() {
        isFirstNav = true;
    }

    public void invokeInviteFriends() {
        app.getStorage().setBoolean(PROGRESS_POPUP_SHARE, true);
        ShareDialog.share(app.getString(R.string.invite_friends_message));
    }

    /**
     * Guards dialogs shown from asynchronous callbacks, where the activity may be gone or
     * inactive.
     */
    public boolean canShowDialog() {
        return app.getActivity() != null && app.getActivity().isActive();
    }

    /**
     * On accept, it asks for a launch intent for the named package. If there is none, it saves the
     * LoadCourse action, the course id and a timestamp in XAppReceiver's extras and opens the
     * store page. Otherwise it starts that package in a fresh task and passes the action as intent
     * extras. The course id is sent as a string.
     */
    public void showModuleCompletedDialog(com.zenradex.core.models.Module module) {
        MessageDialog.create(app.getActivity(),
                R.string.module_one_app_title,
                R.string.module_one_app_text,
                R.string.module_one_app_button,
                R.string.action_not_now,
                new MessageDialog.Listener() {
                    @Override
                    public void onResult(int result) {
                        if (result == Dialog.BUTTON_POSITIVE) {
                            Intent intent = app.getActivity().getPackageManager().getLaunchIntentForPackage("com.zenradex");
                            if (intent == null) {
                                XAppReceiver.getExtras().putLong("action_timestamp", System.currentTimeMillis());
                                XAppReceiver.getExtras().putString("action", "LoadCourse");
                                XAppReceiver.getExtras().putString("actionId", Integer.toString(app.getCourseManager().getCourseId()));
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=com.zenradex"));
                            } else {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("action", "LoadCourse");
                                intent.putExtra("actionId", Integer.toString(app.getCourseManager().getCourseId()));
                            }
                            app.getActivity().startStoreActivity(intent);
                        }
                    }
                })
                .show(app.getActivity().getSupportFragmentManager());
    }

    private void showOneAppDialog() {
        // The dialog appears only for users the service reports as not subscribed, and only while
        // canShowDialog holds. Accepting sends SubscribeOneApp with no listener, so its response
        // is ignored, and then offers a share dialog.
        app.getWebService().request(MiscServiceResult.class, "IsOneAppSubscribed", null, new Response.Listener<MiscServiceResult>() {
            @Override
            public void onResponse(MiscServiceResult result) {
                if (result.isSubscribed())
                    return;

                if (!canShowDialog())
                    return;

                MessageDialog.create(app.getActivity(),
                    R.string.one_app_popup_title,
                    R.string.one_app_popup_message,
                    R.string.one_app_popup_action,
                    R.string.action_not_now,
                    new MessageDialog.Listener() {
                        @Override
                        public void onResult(int result) {
                            if (result == Dialog.BUTTON_POSITIVE) {
                                app.getWebService().request(ServiceResult.class, "SubscribeOneApp", null, null);
                                if (!canShowDialog())
                                    return;

                                MessageDialog.create(app.getActivity(),
                                        R.string.one_app_share_popup_title,
                                        R.string.one_app_share_popup_message,
                                        R.string.action_share,
                                        R.string.action_not_now,
                                        new MessageDialog.Listener() {
                                            @Override
                                            public void onResult(int result) {
                                                if (result == Dialog.BUTTON_POSITIVE) {
                                                    ShareDialog.share(app.getString(R.string.one_app_share_popup_link));
                                                }
                                            }
                                        })
                                        .show(app.getActivity().getSupportFragmentManager());
                            }
                        }
                    })
                    .show(app.getActivity().getSupportFragmentManager());
            }
        });
    }

    private void showGetOneAppPage() {
        // The handler uses the calling thread's looper, and the check runs 100 ms later against
        // current storage.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The check does nothing until "module_target_clicked" has been stored as
                    // true.
                    if (!app.getStorage().getBoolean("module_target_clicked", false))
                        return;

                    long lastShown = app.getStorage().getLong(LAUNCH_POPUP_GET_ONE_APP, -1);
                    // 18 * 60 * 60 * 1000 = 64,800,000 ms, i.e. 18 hours. Example: shown at time
                    // T, a call at T+10h returns, while one at T+19h navigates. A stored -1 or -2
                    // fails lastShown > 0 and does not block.
                    if (lastShown > 0 && (lastShown + 18 * 60 * 60 * 1000) > System.currentTimeMillis()) {
                        return;
                    }
                    app.getActivity().navigate(new SlayFragment());
                    // The timestamp is stored only after navigate returns.
                    app.getStorage().setLong(ExperienceManager.LAUNCH_POPUP_GET_ONE_APP, System.currentTimeMillis());
                } catch (Exception e) {

                }
            }
        }, 100);
    }

    private void showGetOneAppDialog() {
        long lastShown = app.getStorage().getLong(LAUNCH_POPUP_GET_ONE_APP, -1);
        // -2 marks that the full app is already installed
        if (lastShown == -2)
            return;

        // The same 18-hour window as in showGetOneAppPage, applied to the same storage key.
        if (lastShown > 0 && (lastShown + 18 * 60 * 60 * 1000) > System.currentTimeMillis())
            return;

        // Finding the package stores -2, which stops this dialog on every later call.
        if (app.getPackageManager().getLaunchIntentForPackage("com.zenradex") != null) {
            app.getStorage().setLong(LAUNCH_POPUP_GET_ONE_APP, -2);
            return;
        }

        new OneAppDialog().show(app.getActivity().getSupportFragmentManager());
    }
}
