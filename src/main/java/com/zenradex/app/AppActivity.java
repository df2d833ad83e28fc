/*
 * Hosts every screen as a fragment in one container and keeps its own stack of weak references in
 * step with the fragment manager's back stack, so that it knows which fragment each pop removes.
 * Navigation runs through navigate and navigateHome, which may first ask the current AppFragment
 * for leave permission and then trim, inject into or push onto the back stack. A back stack
 * listener applies queued removals and calls syncFragmentState, unless a bulk clear is underway,
 * when it only counts the changes down. Start and new intents are only flagged when they arrive
 * and are handled on the next onResume, as are queued dialogs. Runtime permission prompts store a
 * callback per request code that onRequestPermissionsResult takes out and answers once.
 */
package com.zenradex.app;

import android.Manifest;
import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.zenradex.app.dialogs.AppDialog;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.PagerFragment;
import com.zenradex.app.fragments.ProfileFragment;
import com.zenradex.core.gcm.AppGcmListenerService;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

public abstract class AppActivity extends AppCompatActivity {

    /**
     * Single view id that every fragment transaction, lookup and result forward in this class
     * targets.
     */
    protected static final int FRAGMENT_CONTAINER = R.id.container;
    /**
     * Request codes double as keys into permissionRequestCallbacks, so each kind of permission has
     * at most one waiting callback.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 311;
    private static final int WRITE_STORAGE_PERMISSION_REQUEST_CODE = 312;
    private static final int GET_ACCOUNTS_PERMISSION_REQUEST_CODE = 313;
    private static final int READ_STORAGE_PERMISSION_REQUEST_CODE = 314;
    private static final int READ_CONTACTS_PERMISSION_REQUEST_CODE = 315;

    /**
     * Bit flags meant to be combined with OR, for example OFFSET_TOOLBAR | OFFSET_TABS = 3, and
     * passed to getToolbarOffset.
     */
    public static final int OFFSET_TOOLBAR = 1;
    public static final int OFFSET_TABS = 1 << 1;
    public static final int OFFSET_LIST = 1 << 4;
    public static final int OFFSET_EXTRA = 1 << 5;

    private boolean isHomeFragmentCreated = false;
    /**
     * While true, the back stack listener only decrements backStackItemsRemoved and skips removal
     * and state sync; it switches itself off when the count reaches zero.
     */
    private boolean isClearingBackStack = false;
    private int backStackItemsRemoved = 0;

    protected boolean isPortraitOnly;
    private boolean isLandscapeLocked;
    /**
     * Set in onStart and consumed in onResume, so the routing in onResume runs once per start and
     * not on a resume that follows only a pause.
     */
    private boolean isStartQueued;
    /**
     * Set on creation and on each new intent; whichever of onResume or navigateHome runs the
     * routing first clears it and handles the intent.
     */
    private boolean isIntentQueued;
    private boolean isActive;

    private boolean isFromOneApp;

    private AppFragment homeFragment;
    protected FragmentManager fragmentManager;
    /**
     * Mirrors the fragment manager's back stack one entry per transaction added to it; references
     * are weak, so an entry can read null, as the placeholders pushed on restore do.
     */
    private Stack<WeakReference<Fragment>> backStackFragments;
    /**
     * Fragments popped from the mirror stack, waiting for the next non-clearing back stack change
     * to drop them from the manager's fragment list.
     */
    private List<Fragment> removedFragments;
    /**
     * Dialogs enqueued at any time are shown in order on the next onResume and then removed.
     */
    private Queue<AppDialog> dialogQueue = new ArrayDeque<>(2);
    private boolean invalidatePreviousFragment;
    /**
     * Reference count of callers that want the window resized for the soft keyboard.
     */
    private int inputResizeRequests;
    private SparseArray<PermissionRequestCallback> permissionRequestCallbacks = new SparseArray<>();

    protected App getApp() {
        return App.getInstance();
    }

    public boolean isActive() {
        return isActive;
    }

    protected abstract void initializeApp();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getApp().setActivity(this);
        // The orientation is requested before super.onCreate, and isPortraitOnly then gates every
        // later orientation change in enableFullscreen, setIsLandscapeLocked and
        // setOrientationLocked.
        if (!getResources().getBoolean(R.bool.landscape_mode)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            isPortraitOnly = true;
        }
        super.onCreate(savedInstanceState);
        backStackFragments = new Stack<>();
        removedFragments = new ArrayList<>();
        fragmentManager = getSupportFragmentManager();

        // Reacts to every back stack change: during a bulk clear it counts the expected changes
        // down, otherwise it nulls the popped fragments' slots in the list the manager returns,
        // resets the header shift and lets the subclass sync its state.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Log.i("BackStack", "Changed " + backStackItemsRemoved + " isClearingBackStack: " + isClearingBackStack);
                if (isClearingBackStack) {
                    backStackItemsRemoved--;
                    // For example a clear of three entries sets the count to 3; the third callback
                    // brings it to 0 and the next change is handled normally again.
                    if (backStackItemsRemoved == 0)
                        isClearingBackStack = false;
                } else {
                    if (!removedFragments.isEmpty()) {
                        List<Fragment> fragments = fragmentManager.getFragments();
                        for (Fragment fragment : removedFragments) {
                            int index = fragments.indexOf(fragment);
                            if (index >= 0) {
                                fragments.set(index, null);
                                Log.i("BackStack", "Removed Fragment: " + fragment.getClass().toString());
                            } else {
                                Log.i("BackStack", "Skipped remove Fragment: " + fragment.getClass().toString());
                            }
                        }
                        removedFragments.clear();
                    }

                    setHeaderShift(0);
                    syncFragmentState(null);
                }
            }
        });

        // The launching intent is treated like a new intent, so the first resume or home
        // navigation processes it.
        isIntentQueued = true;
        getApp().getExperience().onStart();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStartQueued = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        isIntentQueued = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Three paths: an uninitialized app runs initializeApp and the pending intent; an empty
        // container after initialization goes home, which also handles the intent; otherwise the
        // visible fragment is re-synced and the intent handled.
        if (isStartQueued) {
            isStartQueued = false;

            if (!getApp().isInitialized()) {
                initializeApp();
                // a link opened before sign-in shows on top of the onboarding
                if (isIntentQueued) {
                    isIntentQueued = false;
                    handleIntentAction();
                }
            } else if (fragmentManager.findFragmentById(FRAGMENT_CONTAINER) == null) {
                navigateHomeOnStart();
            } else {
                syncFragmentState(null);
                if (isIntentQueued) {
                    isIntentQueued = false;
                    handleIntentAction();
                }
            }
        }

        isActive = true;
        AppGcmListenerService.clearById(this, 0);

        // Dialogs are shown only here, once the activity is resumed, and each poll removes it from
        // the queue.
        while(!dialogQueue.isEmpty()) {
            dialogQueue.poll().show(getSupportFragmentManager());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The mirror stack holds only weak fragment references, so only its size is saved;
        // onRestoreInstanceState rebuilds it with empty placeholders.
        outState.putBoolean("home_fragment_created", isHomeFragmentCreated);
        outState.putInt("back_stack_fragment_count", backStackFragments.size());
        isActive = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int backStackSize = savedInstanceState.getInt("back_stack_fragment_count", 0);
        isHomeFragmentCreated = savedInstanceState.getBoolean("home_fragment_created", isHomeFragmentCreated);
        // Placeholders keep the mirror stack the same size as the restored manager back stack, so
        // later pops stay paired; popping one yields null, so nothing is queued for removal.
        for (int i = 0; i < backStackSize; i++) {
            backStackFragments.push(new WeakReference<Fragment>(null));
        }
    }

    @Override
    public void onBackPressed() {
        // Checks run in order and the first to consume the press stops the rest: open image view,
        // subclass hook, current fragment, navigation prompt, exit hook, and finally the default
        // pop.
        if (getApp().getImageViewManager().hideView())
            return;

        if (handleBackPress())
            return;

        Fragment fragment = fragmentManager.findFragmentById(FRAGMENT_CONTAINER);
        if (fragment instanceof AppFragment) {
            AppFragment appFragment = (AppFragment) fragment;
            if (appFragment.onBackPressed()) {
                return;
            } else if (appFragment.interceptNavigation()) {
                // The prompt answers asynchronously, so the press is consumed now; if the user
                // allows it, the mirror stack is popped and the framework back handling runs
                // directly, skipping the exit hook.
                appFragment.promptNavigate(new AppFragment.NavigationPromptListener() {
                    @Override
                    public void onAction(boolean allow) {
                        if (allow) {
                            popFragment();
                            AppActivity.super.onBackPressed();
                        }
                    }
                });
                return;
            }
        }

        // The exit hook is asked only when the mirror stack is empty, meaning this press would
        // leave the root screen.
        if (backStackFragments.empty() && handleBackPressOnExit()) {
            return;
        }

        popFragment();
        super.onBackPressed();
    }

    protected boolean handleBackPress() {
        return false;
    }

    /**
     * Subclasses return true to consume a back press made with nothing left on the mirror stack.
     */
    protected boolean handleBackPressOnExit() {
        return false;
    }

    protected abstract AppFragment createHomeFragment();

    public boolean isHomeFragmentCreated() {
        return isHomeFragmentCreated;
    }

    @TargetApi(16)
    protected void switchToChangeTransition(LayoutTransition transition) {
        // Leaves only CHANGING enabled, so the container animates resizes of children but not
        // children being added or removed.
        transition.disableTransitionType(LayoutTransition.APPEARING);
        transition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
        transition.disableTransitionType(LayoutTransition.DISAPPEARING);
        transition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);

        transition.enableTransitionType(LayoutTransition.CHANGING);
    }

    protected void navigateHomeOnStart() {
        navigateHome();
    }

    public void navigateHome() {
        navigateHome(-1, false);
    }

    public void navigateHome(int tabId) {
        navigateHome(tabId, false);
    }

    /**
     * tabId -1 means keep the stored tab; forcefeed true skips the leave prompt and is passed only
     * after the user has already allowed leaving.
     */
    private void navigateHome(int tabId, boolean forcefeed) {
        if (tabId != -1)
            PagerFragment.storeSelection("Home", tabId);

        // When home already exists the back stack is cleared down to it, with an exit animation on
        // the current screen and an entry animation on home forced for this one transition;
        // otherwise home is created and shown.
        if (isHomeFragmentCreated) {
            if (fragmentManager.getBackStackEntryCount() > 0) {
                Fragment fragment = fragmentManager.findFragmentById(FRAGMENT_CONTAINER);
                if (fragment instanceof AppFragment) {
                    AppFragment appFragment = (AppFragment) fragment;
                    if (!forcefeed && promptNavigation(appFragment, null))
                        return;

                    appFragment.forcefeedTransitionsOnce(R.anim.exit_to_top);
                }
                if (homeFragment != null)
                    homeFragment.forcefeedTransitionsOnce(R.anim.enter_from_bottom);
            }
            // The flag true tells clearBackStack the listener should sync state on each pop; when
            // nothing was popped, the home screen is already visible, so it is reset and switched
            // to the requested tab in place.
            if (!clearBackStack(true)) {
                resetHome();
                if (tabId != -1) {
                    setTab(tabId);
                }
            }
        } else {
            homeFragment = createHomeFragment();
            navigate(homeFragment);
            isHomeFragmentCreated = true;
            getApp().getExperience().showLaunchPopup();
        }

        // Runs the pending intent after home is in place so its screen opens on top of home.
        if (isIntentQueued) {
            isIntentQueued = false;
            handleIntentAction();
        }
    }

    public void navigate(Fragment fragment) {
        navigate(fragment, false);
    }

    /**
     * Before the transaction the new AppFragment picks its entry from the current fragment, which
     * sets the animations, whether the back stack is cleared, trimmed or given injected screens,
     * and whether this screen joins the back stack at all.
     */
    private void navigate(Fragment fragment, boolean forcefeed) {
        // With showUnavailable true, launchOneAppProfile returns false when that package has no
        // launch intent, so the profile then opens as an in-app fragment.
        if (fragment instanceof ProfileFragment && launchOneAppProfile(fragment.getArguments(), true))
            return;

        boolean addToBackStack = true;
        AppFragment.Entry entry = AppFragment.DEFAULT_ENTRY;
        String entryName = null;

        if (fragment instanceof AppFragment) {

            Fragment currentFragment = fragmentManager.findFragmentById(FRAGMENT_CONTAINER);
            AppFragment nextFragment = (AppFragment) fragment;

            if (!forcefeed && currentFragment instanceof AppFragment && promptNavigation((AppFragment) currentFragment, fragment))
                return;

            entry = nextFragment.getEntry(currentFragment);
            entryName = nextFragment.getEntryName();
            // Entry points replace the container without a back stack entry, which leaves the back
            // stack listener silent; that is why syncFragmentState is called directly for them
            // below.
            addToBackStack = !nextFragment.isEntryPoint();

            if (entry.forcefeedTransitions()) {
                nextFragment.forcefeedTransitionsOnce(entry.getForcefeedInAnimation());
                if (currentFragment instanceof AppFragment)
                    ((AppFragment) currentFragment).forcefeedTransitionsOnce(entry.getForcefeedOutAnimation());
            }

            // Menu screens drop the whole back stack and mark the pops as a bulk clear so the
            // listener does not sync for each one; otherwise the entry may trim the stack down to,
            // or past, named entries.
            if (nextFragment.isMenuEnabled()) {
                clearBackStack(false);
            } else if (entry.altersBackStack()) {
                if (entry.getAcceptableBackEntries() != null)
                    clearBackStackUntil(entry.getAcceptableBackEntries(), false);
                if (entry.getInacceptableBackEntries() != null)
                    clearBackStackUntil(entry.getInacceptableBackEntries(), true);
            }

            // Injected fragments are committed before the target, so they sit beneath it and back
            // navigation walks through them.
            if (entry.injectsFragments())
                injectFragments(entry.getInjectedFragments());
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(
                entry.getForwardInAnimation(),
                entry.getForwardOutAnimation(),
                entry.getBackwardInAnimation(),
                entry.getBackwardOutAnimation()
        );
        if (addToBackStack) {
            transaction.addToBackStack(entryName);
            // Pushed only together with addToBackStack, which keeps the mirror stack one to one
            // with back stack entries.
            backStackFragments.push(new WeakReference<>(fragment));

        } else {
            syncFragmentState(fragment);
        }
        transaction.replace(FRAGMENT_CONTAINER, fragment);
        // Allows the commit after state was saved; the transaction is lost if the activity is then
        // restored from that saved state.
        transaction.commitAllowingStateLoss();
    }

    public boolean navigateBack() {
        if (fragmentManager.getBackStackEntryCount() != 0) {
            popFragment();
            // The immediate pop runs synchronously, so the previous screen is visible when this
            // returns true; false means the back stack was empty and nothing happened.
            fragmentManager.popBackStackImmediate();
            return true;
        }
        return false;
    }

    public void navigateBack(String name) {
        // Pops entries from the top until one named name is reached; that entry stays, and if none
        // matches the whole back stack is popped.
        clearBackStackUntil(Collections.singletonList(name), false);
    }

    /**
     * Returns whether anything was popped; alreadyPopped true leaves the listener in normal mode
     * so it syncs after each pop, false makes it ignore the count pops.
     */
    private boolean clearBackStack(boolean alreadyPopped) {
        boolean result = false;
        int count = fragmentManager.getBackStackEntryCount();
        backStackItemsRemoved = count;
        isClearingBackStack = !alreadyPopped && count > 0;

        // popBackStack only queues the pop, so the count is tracked locally instead of being
        // reread from the manager.
        while (count != 0) {
            popFragment();
            fragmentManager.popBackStack();
            count--;
            result = true;
        }

        return result;
    }

    private void clearBackStackUntil(List<String> entryNames, boolean inverted) {
        isClearingBackStack = true;
        int count = fragmentManager.getBackStackEntryCount();
        while (count != 0) {
            String name = fragmentManager.getBackStackEntryAt(count - 1).getName();
            // The XOR flips the test: normally entries with a null name or a name outside the list
            // are popped until a listed one is on top; inverted, listed entries are popped until
            // an unlisted or null-named one. Example with A, B, C from bottom to top, list [A],
            // not inverted: C and B are popped and A stays.
            if ((name == null || !entryNames.contains(name)) ^ inverted) {
                popFragment();
                fragmentManager.popBackStack();
                count--;
            } else {
                break;
            }
        }
        isClearingBackStack = false;
    }

    /**
     * Returns true when the current screen intercepts; on approval the same navigation is retried
     * with forcefeed true, so the prompt is not shown a second time, and a null nextFragment means
     * navigateHome.
     */
    private boolean promptNavigation(AppFragment currentFragment, final Fragment nextFragment) {
        if (currentFragment.interceptNavigation()) {
            beforePromptNavigation(currentFragment);
            currentFragment.promptNavigate(new AppFragment.NavigationPromptListener() {
                @Override
                public void onAction(boolean allow) {
                    if (allow) {
                        if (nextFragment == null) {
                            navigateHome(-1, true);
                        } else {
                            navigate(nextFragment, true);
                        }
                    }
                }
            });
            return true;
        }
        return false;
    }

    protected void beforePromptNavigation(AppFragment currentFragment) {
    }

    /**
     * Each fragment gets its own committed transaction and mirror stack entry, so each one is a
     * separate back step; forward animations are 0, so they appear without animation, while back
     * navigation uses the default animations.
     */
    private void injectFragments(List<Fragment> fragments) {
        for (Fragment fragment : fragments) {
            String entryName = null;
            if (fragment instanceof AppFragment)
                entryName = ((AppFragment) fragment).getEntryName();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(
                    0,
                    0,
                    AppFragment.DEFAULT_ENTRY.getBackwardInAnimation(),
                    AppFragment.DEFAULT_ENTRY.getBackwardOutAnimation()
            );

            transaction.addToBackStack(entryName);
            transaction.replace(FRAGMENT_CONTAINER, fragment);
            backStackFragments.push(new WeakReference<>(fragment));
            transaction.commitAllowingStateLoss();
        }
    }

    protected void resetHome() {

    }

    protected abstract void syncFragmentState(Fragment currentFragment);

    public void forceImmediateNavigation() {
        // Runs queued transactions and pops now, so that getCurrentFragment reflects the latest
        // navigate or clear call.
        fragmentManager.executePendingTransactions();
    }

    /**
     * Must be called once for each back stack entry about to be popped, keeping the mirror stack
     * aligned with the manager.
     */
    private void popFragment() {
        if (!backStackFragments.empty()) {
            Fragment fragment = backStackFragments.pop().get();
            if (fragment != null) {
                // Only queued here; the back stack listener removes it from the fragment list
                // after the pop has happened.
                removedFragments.add(fragment);
                Log.i("BackStack", " Scheduled remove: " + fragment.getClass().toString());
            }
            // The one-shot invalidate request targets the screen now on top; if that screen is not
            // an AppFragment the flag stays set for a later pop, and when the mirror stack is
            // empty it goes to home instead.
            if (invalidatePreviousFragment && !backStackFragments.isEmpty()) {
                fragment = backStackFragments.peek().get();
                if (fragment instanceof AppFragment) {
                    ((AppFragment) fragment).invalidate();
                    invalidatePreviousFragment = false;
                }
            } else if (invalidatePreviousFragment && homeFragment != null) {
                // back on the home, whose tabs are not on the back stack
                homeFragment.invalidate();
                invalidatePreviousFragment = false;
            }
        }
    }

    /**
     * Returns false only when the package has no launch intent and showUnavailable is true;
     * otherwise it starts either that app on the profile or, without the app, its store details
     * page, and returns true.
     */
    public boolean launchOneAppProfile(Bundle args, boolean showUnavailable) {
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.zenradex");
        if (intent == null) {
            if (showUnavailable) {
                return false;
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.zenradex"));
            }
        } else {
            intent.putExtra("action", "LoadProfile");
            // A missing id or an id of 0 falls back to the signed-in user's id, for example null
            // args give the current user's own profile.
            int id = args == null ? 0 : args.getInt("id", 0);
            intent.putExtra("actionId", Integer.toString(id == 0 ? getApp().getUserManager().getId() : id));
        }
        startStoreActivity(intent);
        return true;
    }

    /** Starts an app or its store page; a device without an app store says so. */
    public void startStoreActivity(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.store_open_error, Toast.LENGTH_SHORT).show();
        }
    }

    public void setViewPagerPage(int position, String name, String analyticsTitle) {
        sendAnalyticsHit(analyticsTitle);
    }

    public abstract void setTab(int position);

    public abstract void setViewPager(ViewPager viewPager);

    protected void sendAnalyticsHit(String title) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = fragmentManager.findFragmentById(FRAGMENT_CONTAINER);
        // The mask keeps the low 16 bits of the request code, for example 0x10005 becomes 5, which
        // is the value a fragment's own request used.
        if (fragment != null)
            fragment.onActivityResult(requestCode & 0xffff, resultCode, data);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.e("Main onKeyUp ", " event.getCharacters() == " + event.getCharacters());

        Fragment fragment = fragmentManager.findFragmentById(FRAGMENT_CONTAINER);
        if (fragment instanceof AppFragment) {
            if (((AppFragment) fragment).onKeyUp(keyCode, event))
                return true;
        }

        return super.onKeyUp(keyCode, event);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionRequestCallback callback;
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST_CODE: {
                int allowedPermissions = 0;
                for (int i = 0; i < permissions.length; i++) {
                    if ((permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) || permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION))
                            && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        allowedPermissions++;
                    }
                }
                callback = permissionRequestCallbacks.get(requestCode);
                if (callback != null) {
                    permissionRequestCallbacks.remove(requestCode);
                    // Granted only when both location permissions were granted, allowedPermissions
                    // == 2; canAskAgain is true when the system would still show a rationale for
                    // either of them.
                    callback.onResponse(allowedPermissions == 2, allowedPermissions < 2
                            && (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)));
                }
                break;
            }
            case WRITE_STORAGE_PERMISSION_REQUEST_CODE: {
                int permissionIndex = getPermissionIndex(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionIndex >= 0) {
                    callback = permissionRequestCallbacks.get(requestCode);
                    if (callback != null) {
                        permissionRequestCallbacks.remove(requestCode);
                        boolean granted = grantResults[permissionIndex] == PackageManager.PERMISSION_GRANTED;
                        // canAskAgain is false whenever access was granted; after a denial it
                        // follows shouldShowRequestPermissionRationale, which is false once the
                        // user chose not to be asked again.
                        callback.onResponse(granted, !granted && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[permissionIndex]));
                    }
                }
                break;
            }
            case READ_STORAGE_PERMISSION_REQUEST_CODE: {
                int permissionIndex = getPermissionIndex(permissions, Manifest.permission.READ_EXTERNAL_STORAGE);
                if (permissionIndex >= 0) {
                    callback = permissionRequestCallbacks.get(requestCode);
                    if (callback != null) {
                        permissionRequestCallbacks.remove(requestCode);
                        boolean granted = grantResults[permissionIndex] == PackageManager.PERMISSION_GRANTED;
                        callback.onResponse(granted, !granted && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[permissionIndex]));
                    }
                }
                break;
            }
            case READ_CONTACTS_PERMISSION_REQUEST_CODE: {
                int permissionIndex = getPermissionIndex(permissions, Manifest.permission.READ_CONTACTS);
                if (permissionIndex >= 0) {
                    callback = permissionRequestCallbacks.get(requestCode);
                    if (callback != null) {
                        permissionRequestCallbacks.remove(requestCode);
                        boolean granted = grantResults[permissionIndex] == PackageManager.PERMISSION_GRANTED;
                        callback.onResponse(granted, !granted && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[permissionIndex]));
                    }
                }
                break;
            }
            case GET_ACCOUNTS_PERMISSION_REQUEST_CODE: {
                int permissionIndex = getPermissionIndex(permissions, Manifest.permission.GET_ACCOUNTS);
                if (permissionIndex >= 0) {
                    callback = permissionRequestCallbacks.get(requestCode);
                    if (callback != null) {
                        permissionRequestCallbacks.remove(requestCode);
                        boolean granted = grantResults[permissionIndex] == PackageManager.PERMISSION_GRANTED;
                        callback.onResponse(granted, !granted && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[permissionIndex]));
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns the position of key in permissions, or -1 when it is absent.
     */
    private int getPermissionIndex(String[] permissions, String key) {
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(key))
                return i;
        }
        return -1;
    }

    public boolean hasLocationPermissions() {
        // Before API 23 permissions are granted at install time, so true is returned without
        // checking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns true and answers the callback at once with granted true and canAskAgain false when
     * no request is needed; returns false while a system request is pending, and the callback is
     * answered later from onRequestPermissionsResult. A second call before the answer replaces the
     * stored callback.
     */
    public boolean promptLocationPermissions(PermissionRequestCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            permissionRequestCallbacks.put(LOCATION_PERMISSION_REQUEST_CODE, callback);
            requestPermissions(
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    }, LOCATION_PERMISSION_REQUEST_CODE);
        } else {
            if (callback != null)
                callback.onResponse(true, false);
            return true;
        }
        return false;
    }

    /**
     * Same contract as promptLocationPermissions, for the write external storage permission.
     */
    public boolean promptExternalStoragePermissions(PermissionRequestCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionRequestCallbacks.put(WRITE_STORAGE_PERMISSION_REQUEST_CODE, callback);
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_PERMISSION_REQUEST_CODE);
        } else {
            if (callback != null)
                callback.onResponse(true, false);
            return true;
        }
        return false;
    }

    /**
     * Same contract as promptLocationPermissions, for the read external storage permission.
     */
    public boolean promptReadExternalStoragePermissions(PermissionRequestCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionRequestCallbacks.put(READ_STORAGE_PERMISSION_REQUEST_CODE, callback);
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_STORAGE_PERMISSION_REQUEST_CODE);
        } else {
            if (callback != null)
                callback.onResponse(true, false);
            return true;
        }
        return false;
    }

    /**
     * Same contract as promptLocationPermissions, for the get accounts permission.
     */
    public boolean promptGetAccountsPermissions(PermissionRequestCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            permissionRequestCallbacks.put(GET_ACCOUNTS_PERMISSION_REQUEST_CODE, callback);
            requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, GET_ACCOUNTS_PERMISSION_REQUEST_CODE);
        } else {
            if (callback != null)
                callback.onResponse(true, false);
            return true;
        }
        return false;
    }

    /**
     * Same contract as promptLocationPermissions, for the read contacts permission.
     */
    public boolean promptGetContactsPermissions(PermissionRequestCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            permissionRequestCallbacks.put(READ_CONTACTS_PERMISSION_REQUEST_CODE, callback);
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, READ_CONTACTS_PERMISSION_REQUEST_CODE);
        } else {
            if (callback != null)
                callback.onResponse(true, false);
            return true;
        }
        return false;
    }

    protected abstract boolean handleIntentAction(String action, String actionId);

    protected abstract boolean handleIntentAction(String action, Uri data);

    /**
     * Reads the current intent, so onNewIntent must call setIntent before this runs; an intent
     * reopened from the recent apps list is ignored so that its action does not repeat.
     */
    private void handleIntentAction() {
        Intent intent = getIntent();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
            return;
        // A VIEW intent goes first to the Uri handler; if that handler returns false, the extras
        // below are still checked.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            if (handleIntentAction(intent.getAction(), intent.getData()))
                return;
        }

        String action = intent.getStringExtra("action");
        String actionId = intent.getStringExtra("actionId");
        // Recorded on every handled intent, so it reflects the most recent one.
        isFromOneApp = intent.getStringExtra("referrer") != null && intent.getStringExtra("referrer").equals("OneApp");
        if (action != null && canHandleIntentAction(action)) {
            handleIntentAction(action, actionId);
        }
        try {
            // A missing or non-numeric referenceId throws and is ignored; a positive one marks
            // that notification both clicked and seen.
            int referenceId = Integer.parseInt(intent.getStringExtra("referenceId"));
            if (referenceId > 0) {
                getApp().getNotificationManager().markClicked(referenceId);
                getApp().getNotificationManager().markSeen(referenceId);
            }
        } catch (Exception ex) {
        }
    }

    protected abstract boolean canHandleIntentAction(String action);

    /**
     * Returns true only for the CheckAchievements action when the subclass accepts it, and it
     * returns true even when no user is signed in and no check runs; for every other action the
     * caller gets false.
     */
    public boolean handlePushNotification(String title, String message, String action, String actionId) {
        if (action != null && canHandleIntentAction(action)) {
            if (action.equals("CheckAchievements")) {
                if (getApp().getUserManager().isAuthenticated()) {
                    getApp().getProgressManager().checkAchievements();
                }
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Only portrait-only screens react: enabling frees the orientation, disabling forces portrait
     * again, and either way any landscape lock is dropped.
     */
    public void enableFullscreen(boolean enable) {
        if (isPortraitOnly) {
            setRequestedOrientation(enable ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            isLandscapeLocked = false;
        }
    }

    public boolean isPortraitOnly() {
        return isPortraitOnly;
    }

    public boolean isLandscapeLocked() {
        return isLandscapeLocked;
    }

    /**
     * Only portrait-only screens react: locking forces landscape, unlocking frees the orientation
     * instead of going back to portrait.
     */
    public void setIsLandscapeLocked(boolean isLocked) {
        if (isPortraitOnly) {
            isLandscapeLocked = isLocked;
            setRequestedOrientation(isLandscapeLocked ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Only screens that allow landscape react: locking pins whichever orientation is current,
     * unlocking frees it.
     */
    public void setOrientationLocked(boolean isLocked) {
        if (!isPortraitOnly) {
            if (isLocked)
                setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * The dialog is shown on the next onResume, even if the activity is already resumed when this
     * is called.
     */
    public void enqueueDialog(AppDialog dialog) {
        dialogQueue.add(dialog);
    }

    /**
     * Only the first request switches the window to resize mode; for example after two requests
     * and one release the window still resizes.
     */
    public void requestInputResize() {
        inputResizeRequests++;
        if (inputResizeRequests == 1) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * The window switches back to pan mode only when the count returns to exactly zero, so each
     * request needs exactly one matching release.
     */
    public void releaseInputResize() {
        inputResizeRequests--;
        if (inputResizeRequests == 0) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    public void invalidatePreviousFragment() {
        // One-shot: the next popFragment invalidates the screen that becomes visible.
        invalidatePreviousFragment = true;
    }

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(FRAGMENT_CONTAINER);
    }

    @Nullable
    public AppFragment getCurrentAppFragment() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof AppFragment)
            return (AppFragment) fragment;
        return null;
    }

    public void setHeaderShift(float shift) {

    }

    public int getToolbarHeight() {
        return 0;
    }

    public int getToolbarOffset(int flags) {
        return 0;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped with the language from settings before the activity
        // attaches, so resources resolve in that language from the start.
        super.attachBaseContext(LocaleHelper.getContextForLocale(base, getApp().getSettings().getLanguage()));
    }

    /**
     * Called once per prompt: granted tells whether access is now held; canAskAgain tells whether
     * a new prompt can still be shown after a denial.
     */
    public interface PermissionRequestCallback {
        void onResponse(boolean granted, boolean canAskAgain);
    }
}
