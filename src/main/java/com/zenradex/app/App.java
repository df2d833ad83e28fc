/*
 * Acts as the process-wide singleton that builds the storage, settings, web, user, course,
 * progress, achievement and sound services once in onCreate and hands them out through getters, a
 * few of them created lazily on first use. Boolean resources read at startup choose between two
 * wirings: in one-app mode progress changes are copied into the cached profile's skills, otherwise
 * login state drives progress reset or sync and turns a broadcast receiver on or off. The current
 * activity, registered through setActivity, is what the popups, the location prompt and the
 * authentication resolver work against. Course data is loaded by initialize or
 * initializeFromCache, both of which can run the one-time initializeComponents step, while
 * initializeUserComponents also waits for profile and course data in one-app mode.
 */
package com.zenradex.app;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.Response;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.zenradex.app.dialogs.ActivateAccountDialog;
import com.zenradex.app.dialogs.AppDialog;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.fragments.SlayFragment;
import com.zenradex.app.views.ImageViewManager;
import com.zenradex.app.xapp.XAppManager;
import com.zenradex.app.xapp.XAppReceiver;
import com.zenradex.core.CourseManager;
import com.zenradex.core.ImageManager;
import com.zenradex.core.NotificationManager;
import com.zenradex.core.ProgressManager;
import com.zenradex.core.SettingsManager;
import com.zenradex.core.SoundService;
import com.zenradex.core.StorageService;
import com.zenradex.core.UserManager;
import com.zenradex.core.gcm.AppGcmListenerService;
import com.zenradex.core.models.Module;
import com.zenradex.core.models.UserCourse;
import com.zenradex.core.web.AuthenticationResolver;
import com.zenradex.core.web.AuthenticationResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ProfileResult;
import com.zenradex.core.web.PushResult;
import com.zenradex.core.web.ServiceError;
import com.zenradex.core.web.ServiceResult;
import com.zenradex.core.web.WebService;

import java.util.Date;
import java.util.Locale;

public class App extends Application{
    private UserManager userManager;
    private WebService webService;
    private StorageService storage;
    private AppActivity activity;
    private CourseManager courseManager;
    private ProgressManager progressManager;
    private SettingsManager settingsManager;
    private ExperienceManager experienceManager;
    private AchievementManager achievementManager;
    private SoundService soundService;
    private ImageManager imageManager;
    private boolean isInitialized;
    /**
     * Becomes true once getProgressManager has loaded the progress cache, so that cache load runs
     * at most once.
     */
    private boolean isInitializedProgress;
    /**
     * Only set at the end of promptLocation; while it is false, each setActivity call runs the
     * location prompt again.
     */
    private boolean isInitLoc = false;
    private NotificationManager notificationManager;

    /**
     * Assigned in onCreate, so getInstance returns null before the application has been created.
     */
    private static App app;
    private Handler handler;
    private XAppManager xAppManager;
    private ImageViewManager imageViewManager;
    /**
     * Guards initializeComponents so its startup work runs once, even when it is reached from both
     * initialize and initializeFromCache.
     */
    private boolean isInitializedComponent;
    /**
     * These feature flags are read from boolean resources in onCreate and not changed afterward.
     */
    private boolean isOneApp;
    private boolean isPlaygroundEnabled;
    private boolean isLocalizationEnabled;
    private boolean isDiscussionEnabled;
    private boolean isStartupLoginEnabled;
    private boolean isPlayEnabled;
    private boolean isLoginMandatory;

    public static App getInstance() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The flags are read before any service is built because the settings manager takes the
        // localization flag and the listeners below branch on the one-app flag.
        Resources res = getResources();
        isOneApp = res.getBoolean(R.bool.is_one_app);
        isPlayEnabled = res.getBoolean(R.bool.is_play_enabled);
        isPlaygroundEnabled = res.getBoolean(R.bool.is_playground_enabled);
        isLocalizationEnabled = res.getBoolean(R.bool.is_localization_enabled);
        isDiscussionEnabled = res.getBoolean(R.bool.is_discussion_enabled);
        isStartupLoginEnabled = res.getBoolean(R.bool.is_startup_login_enabled);
        isLoginMandatory = res.getBoolean(R.bool.is_login_mandatory);

        handler = new Handler();
        // Set before the services are built, so anything their constructors call sees this
        // instance through getInstance.
        app = this;
        // Storage comes first because each manager built after it takes it as a dependency.
        storage = new StorageService(this);
        settingsManager = new SettingsManager(this, storage, isLocalizationEnabled());
        webService = new WebService(this,
                storage,
                settingsManager,
                getString(R.string.client_id),
                getString(R.string.client_secret));
        userManager = new UserManager(webService, storage);
        courseManager = new CourseManager(storage, webService);
        soundService = new SoundService(this, settingsManager);
        // getImageManager creates the image manager here on its first call, which needs storage to
        // be set already.
        achievementManager = new AchievementManager(getImageManager(), storage, soundService);
        // Built after the course, user and achievement managers because it takes all three.
        progressManager = new ProgressManager(webService, storage, courseManager, userManager, achievementManager);
        experienceManager = new ExperienceManager(this);
        // A course reset requested through settings is applied at startup, before any course data
        // is loaded.
        if (settingsManager.shouldResetCourse()) {
            courseManager.reset();
        }

        progressManager.setProgressListener(new ProgressManager.ProgressListener() {
            // Starts null; onPushCompleted sets it true after a push fails for lack of connection
            // while changes are pending, and false after any other push result.
            Boolean isBroadcastEnabled;

            @Override
            public void onSignificantProgress() {
                // Waits 3 seconds, then shows nothing if the experience manager refuses or any app
                // dialog opened within the last 30 seconds. Example: a dialog opens at 0 s and
                // progress arrives at 10 s, so the check runs at 13 s and 13 s is under 30 s, so
                // nothing is shown.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!experienceManager.canShowDialog())
                            return;
                        if (System.currentTimeMillis() - AppDialog.getLastOpenedMillis() < 30 * 1000)
                            return;
                        experienceManager.showProgressPopup();
                    }
                }, 3 * 1000);
            }

            @Override
            public void onNotSoSignificantProgress() {
                // Navigates right away with no delay or dialog check, which relies on an activity
                // having been registered.
                activity.navigate(SlayFragment.createBackstackAware());
            }

            @Override
            public void onLevelUp(final int fromLevel, final int toLevel, final int fromXp, final int toXp) {
                // Level-up popups appear only for a signed-in user in one-app mode.
                if (!(userManager.isAuthenticated() && isOneApp()))
                    return;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!experienceManager.canShowDialog())
                            return;

                        experienceManager.showLevelUpPopup(fromLevel, fromXp, toXp);
                    }
                }, 3 * 1000);
            }

            @Override
            public void onPushCompleted(PushResult result) {
                // Push results are ignored in one-app mode.
                if (isOneApp())
                    return;
                if (progressManager.hasChanges() && !result.isSuccessful() && result.getError() == ServiceError.NO_CONNECTION) {
                    if (isBroadcastEnabled == null || !isBroadcastEnabled) {
                        isBroadcastEnabled = true;
                    }
                } else {
                    if (isBroadcastEnabled == null || isBroadcastEnabled) {
                        isBroadcastEnabled = false;
                    }
                }
            }

            @Override
            public void onModuleCompleted(final Module module) {
                // Uses a shorter 1.5 second delay and, unlike the progress popup, skips the 30
                // second check on recently opened dialogs.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!experienceManager.canShowDialog())
                            return;
                        experienceManager.showModuleCompletedDialog(module);
                    }
                }, 1500);
            }
        });

        // Outside one-app mode, login state drives progress reset and sync and the receiver
        // toggle; in one-app mode, progress is mirrored into the profile instead.
        if (!isOneApp()) {
            userManager.addListener(new UserManager.Listener() {
                @Override
                public void onStateChanged(UserManager userManager, int state) {
                    switch (state) {
                        // On logout, local progress and ignored achievements are cleared and the
                        // receiver is disabled so it stops receiving broadcasts.
                        case UserManager.STATE_LOGGED_OUT:
                            progressManager.reset();
                            achievementManager.resetIgnored();
                            toggleBroadcastReceiver(XAppReceiver.class, false);
                            break;
                        case UserManager.STATE_LOGGED_IN:
                            // On login, progress is synced with the server and the receiver is
                            // enabled again.
                            progressManager.sync();
                            toggleBroadcastReceiver(XAppReceiver.class, true);
                            break;
                        case UserManager.STATE_USER_CHANGED:
                            achievementManager.resetIgnored();
                            break;
                    }
                }
            });
        } else {

            progressManager.addListener(new ProgressManager.Listener() {
                @Override
                public void onProgressChange(Integer courseId, int progress) {
                    // The percent value is stored on the profile skill as a fraction, so 75
                    // becomes 0.75; null course ids and a missing profile are skipped.
                    if (courseId != null && getUserManager().getProfile() != null) {
                        UserCourse course = getUserManager().getProfile().getSkill(courseId);
                        if (course != null) {
                            course.setProgress(progress / 100f);
                        }
                    }
                }

                @Override
                public void onGlobalChange() {
                }

                @Override
                public void onModuleChange(int moduleId) {
                }

                @Override
                public void onLessonChange(int moduleId) {
                }
            });
        }

        // When there is an activity, errors go to handleAuthenticationError; without one, the
        // listener is answered with 0 at once.
        webService.setAuthenticationResolver(new AuthenticationResolver() {
            @Override
            public void resolve(AuthenticationResult result, Listener listener) {
                if (getActivity() != null) {
                    handleAuthenticationError(result, listener);
                } else {
                    listener.onResult(0);
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            app.getPackageManager().getUserBadgedLabel("", android.os.Process.myUserHandle());
        }

        AppGcmListenerService.setup(this);
    }

    public AppActivity getActivity() {
        return activity;
    }

    public void setActivity(AppActivity activity) {
        // If promptLocation returned early last time (no activity yet, or permission already
        // held), registering a new activity runs it again.
        this.activity = activity;
        if (!isInitLoc)
            promptLocation();
    }

    public StorageService getStorage(){
        return storage;
    }

    public WebService getWebService() {
        return webService;
    }

    public CourseManager getCourseManager() {
        return courseManager;
    }

    public ImageManager getImageManager() {
        // Created on first use; the first call happens in onCreate while the achievement manager
        // is built.
        if (imageManager == null) {
            imageManager = new ImageManager(this, storage);
        }
        return imageManager;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public ProgressManager getProgressManager() {
        // Callers that need cached progress should use this getter; the field itself is used
        // directly only inside the listeners.
        if (!isInitializedProgress){
            progressManager.initializeFromCache();
            isInitializedProgress = true;
        }
        return progressManager;
    }

    public AchievementManager getAchievementManager() {
        return achievementManager;
    }

    public SettingsManager getSettings() {
        return settingsManager;
    }

    public SoundService getSoundService() {
        return soundService;
    }

    public ExperienceManager getExperience () { return experienceManager; }

    /**
     * When already initialized, onSuccess is called synchronously. On failure isInitialized stays
     * false, so a later call asks the course manager again.
     */
    public void initialize(final InitializationListener listener) {
        if (isInitialized) {
            listener.onSuccess();
        } else {
            courseManager.initialize(new CourseManager.RequestListener() {
                @Override
                public void onSuccess() {
                    isInitialized = true;
                    initializeComponents();
                    listener.onSuccess();
                }

                @Override
                public void onFailure() {
                    listener.onError();
                }
            });
        }
    }

    public void initializeComponents() {
        if (isInitializedComponent)
            return;
        // Called for its side effect of loading cached progress before any sync below.
        getProgressManager();

        // Outside one-app mode a signed-in user's progress is synced at startup; in one-app mode
        // no sync is started here.
        if (userManager.isAuthenticated() && !isOneApp) {
            progressManager.sync();
        }

        FacebookSdk.sdkInitialize(getApplicationContext());
        // Push registration and the location prompt both need an activity for their dialogs, so on
        // a call before setActivity they can show nothing.
        updateGcm();
        promptLocation();
        // The flag is set last, so if a step above throws, a later call runs all the steps again.
        isInitializedComponent = true;
    }

    private void promptLocation() {
        // When location is disabled, this only marks the prompt as done.
        if (settingsManager.isLocationEnabled()) {
            try {
                // Returns without setting isInitLoc, so the next setActivity tries again.
                if (getActivity() == null)
                    return;

                // With permission already granted the location is sent and the method returns
                // without setting isInitLoc, so each later setActivity sends a fresh location.
                if (getActivity().hasLocationPermissions()) {
                    updateLocation();
                    return;
                } else if (getPackageName().equals("com.zenradex.cplusplus") || settingsManager.isLocationSet()) {
                    settingsManager.setIsLocationEnabled(false);
                }else
                    getActivity().promptLocationPermissions(new AppActivity.PermissionRequestCallback() {
                        @Override
                        public void onResponse(boolean granted, boolean permanently) {
                            settingsManager.setIsLocationEnabled(granted);
                            if (granted)
                                updateLocation();
                        }
                    });
            } catch (Exception ignored) {
            }
        }
        isInitLoc = true;
    }

    private void updateLocation() {
        LocationManager mlocManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // From API 23 on, permissions are granted at runtime, so without fine or coarse location
        // permission nothing is read or sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Location net_loc = null;
        Location gps_loc = null;

        if (mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            net_loc=mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            gps_loc=mlocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        // The fix with the smaller accuracy radius wins. Example: GPS at 20 m and network at 50 m
        // picks GPS; on a tie, the network fix is used. If only one provider has a fix, that one
        // is used.
        Location location = gps_loc;

        if(gps_loc==null) location = net_loc;
        else if(net_loc!=null) {
            if(gps_loc.getAccuracy() < net_loc.getAccuracy()) location = gps_loc;
            else location = net_loc;
        }


        if (location != null) {
            // No listener is passed, so the request's result is not observed here.
            webService.request(ServiceResult.class,
                    "SetDeviceLocation",
                    ParamMap.create()
                            .add("latitude", location.getLatitude())
                            .add("longitude", location.getLongitude())
                            .add("date", new Date()),
                    null);
        }
    }

    private void updateGcm() {
        // The Firebase instance token is sent to the server only after Play Services is confirmed
        // available and the token request succeeds.
        if (checkPlayServices()) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            AppGcmListenerService.sendRegistrationToServer(instanceIdResult.getToken());
                        }
                    });
        }
    }

    private boolean checkPlayServices() {
        try {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(this);
            // A problem the user can resolve opens the Play Services error dialog over the current
            // activity; either way false is returned.
            if (result != ConnectionResult.SUCCESS) {
                if (googleAPI.isUserResolvableError(result)) {
                    googleAPI.getErrorDialog(getActivity(), result,
                            9000).show();
                }
                return false;
            }
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    public void showSoftKeyboard (View view){
        // The keyboard is shown only if the view actually takes focus.
        if( view.requestFocus() ) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public boolean hideSoftKeyboard (){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Returns true only when a focused view existed; otherwise it hides against the decor
        // view's window token and returns false.
        if (activity.getCurrentFocus()!=null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            return true;
        }else {
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getApplicationWindowToken(), 0);
        }
        return false;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public boolean initializeFromCache() {
        if (isInitialized)
            return true;
        // In one-app mode components start first and only cached course data decides the result;
        // otherwise full cached data must load before components start.
        if (isOneApp){
            initializeComponents();
            isInitialized = courseManager.initializeCoursesFromCache();
        } else {
            isInitialized = courseManager.initializeFromCache();
            if (isInitialized) {
                // After a successful cache load, a course update runs with no listener so fresh
                // data can replace the cache.
                courseManager.update(null);
                initializeComponents();
            }
        }
        return isInitialized;
    }

    public boolean isUserComponentInitialized() {
        // In one-app mode this needs a loaded profile that belongs to the current user id and a
        // loaded course list; other modes always count as ready.
        if (isOneApp()) {
            return !(getUserManager().getProfile() == null
                    || getUserManager().getId() != getUserManager().getProfile().getId()
                    || getCourseManager().getCourses() == null);
        }
        return true;
    }

    public void initializeUserComponents(final InitializationListener listener) {
        if (isUserComponentInitialized()) {
            listener.onSuccess();
            return;
        }

        // One-element array shared by both callbacks, so at most one of onSuccess or onError
        // reaches the listener.
        final boolean[] resp = new boolean[1];

        // The profile is fetched only when missing or when it belongs to a different user, while
        // courses are always updated; both requests run concurrently.
        if (getUserManager().getProfile() == null
                || getUserManager().getId() != getUserManager().getProfile().getId()) {
            getUserManager().updateProfile(new Response.Listener<ProfileResult>() {
                @Override
                public void onResponse(ProfileResult response) {
                    if (resp[0])
                        return;
                    // A successful profile response with courses still loading does nothing,
                    // leaving the course callback to report. Example: profile arrives first, then
                    // courses succeed, and the course callback calls onSuccess.
                    if (isUserComponentInitialized()) {
                        listener.onSuccess();
                        resp[0] = true;
                    } else if (!response.isSuccessful()) {
                        listener.onError();
                        resp[0] = true;
                    }
                }
            });
        }

        getCourseManager().updateCourses(new CourseManager.RequestListener() {
            @Override
            public void onSuccess() {
                if (resp[0])
                    return;

                // Succeeds only once everything is ready; if the profile is still loading, its
                // callback reports instead.
                if (isUserComponentInitialized()){
                    listener.onSuccess();
                    resp[0] = true;
                }
            }

            @Override
            public void onFailure() {
                if (resp[0])
                    return;
                listener.onError();
                resp[0] = true;
            }
        });
    }

    public void resetCourse() {
        // Clearing the flag makes the next initialize call load courses again, and authentication
        // is forced on the next web request.
        isInitialized = false;
        courseManager.reset();
        webService.forceAuthentication();
    }

    public XAppManager getXAppManager() {
        // Built on first request; the getters below follow the same lazy pattern.
        if (xAppManager == null) {
            xAppManager = new XAppManager(this, webService);
        }
        return xAppManager;
    }

    public ImageViewManager getImageViewManager() {
        if (imageViewManager == null) {
            imageViewManager = new ImageViewManager(this);
        }
        return imageViewManager;
    }

    public NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = new NotificationManager(webService);
        }
        return notificationManager;
    }

    private void handleAuthenticationError(AuthenticationResult result, final AuthenticationResolver.Listener listener) {
        final ServiceError error = result.getError();

        if (error != null) {
            // Fault 1 shows a message dialog whose positive button opens the login screen; the
            // listener is still answered with 0 below without waiting for the dialog.
            if (error.hasFault(1)) {
                int title = R.string.external_logout_title;
                int message = R.string.external_logout_message;
                int positiveButton = R.string.action_login;
                int negativeButton = R.string.action_cancel;

                MessageDialog.create(getActivity(), title, message, positiveButton, negativeButton, new MessageDialog.Listener() {
                    @Override
                    public void onResult(int which) {
                        if (which == Dialog.BUTTON_POSITIVE) {
                            getActivity().navigate(LoginFragment.createBackStackAware());
                        }
                    }
                }).show(getActivity().getSupportFragmentManager());
            }

            // Fault 2 hands the listener to the activation dialog and returns, so that dialog
            // gives the answer instead of the default 0.
            if (error.hasFault(2)) {
                ActivateAccountDialog activateAccountDialog = new ActivateAccountDialog();
                activateAccountDialog.setListener(listener);
                activateAccountDialog.show(getActivity().getSupportFragmentManager());
                return;
            }
        }

        listener.onResult(0);
    }

    public boolean isOneApp() {
        return isOneApp;
    }

    public boolean isPlayEnabled() {
        return isPlayEnabled;
    }

    public boolean isPlaygroundEnabled() {
        return isPlaygroundEnabled;
    }

    public boolean isLocalizationEnabled() {
        return isLocalizationEnabled;
    }

    public boolean isDiscussionEnabled() {
        return isDiscussionEnabled;
    }

    public boolean isStartupLoginEnabled() {
        // A mandatory login also turns on the login at startup.
        return isStartupLoginEnabled || isLoginMandatory;
    }

    public boolean isLoginMandatory() {
        return isLoginMandatory;
    }

    public void uninitialize() {
        // Only this flag is cleared; components stay initialized, so initializeComponents does not
        // run again.
        isInitialized = false;
    }

    /**
     * Enable or disable a broadcast receiver at runtime
     */

    public void toggleBroadcastReceiver (Class receiver, boolean isEnable) {
        int isEnableInt = isEnable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        ComponentName appReceiver = new ComponentName(getApplicationContext(), receiver);
        // DONT_KILL_APP keeps the app process running while the receiver's enabled state changes.
        getPackageManager().setComponentEnabledSetting(appReceiver, isEnableInt, PackageManager.DONT_KILL_APP);
    }

    public interface InitializationListener {
        void onSuccess();
        void onError();
    }

    public String getStringById(String name, String fallbackText){
        // getIdentifier returns 0 when no string resource has that name, in which case the
        // fallback text is returned.
        int resId = getResources().getIdentifier(name, "string", getPackageName());
        if(resId != 0) {
            return getString(resId);
        }
        return fallbackText;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so the locale is read through a static settings call rather than
        // from the settings manager, which does not exist yet.
        super.attachBaseContext(LocaleHelper.getContextForLocale(base, SettingsManager.getLocale(base)));
    }

    public void updateContextLocale() {
        String language = getSettings().getLanguage();
        // The language from settings becomes both the JVM default locale and the base context's
        // resource locale; only the locale is set on a fresh Configuration.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }
}
