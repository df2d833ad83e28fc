/*
 * Base class for app screens built on the support Fragment. It tracks whether its view is being
 * recreated and when the orientation changes. It times its exit animation so that
 * onDestroyViewAfterAnimation runs only after that animation, and any enclosing AppFragment's, has
 * ended. Navigation, title and header calls are passed on to the hosting AppActivity. Most other
 * members are overridable defaults for menu, header, toolbar and back-stack behaviour, and Entry
 * describes how navigating to a screen changes the back stack and which animations it uses. One
 * static main-looper Handler is shared by all instances.
 */
package com.zenradex.app.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.AnimRes;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.zenradex.app.App;
import com.zenradex.app.AppActivity;
import com.zenradex.app.R;
import com.zenradex.app.adapters.HeaderAdapter;
import com.zenradex.app.showcase.Showcase;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

public abstract class AppFragment extends Fragment {

    /**
     * Shared default returned by getEntry: standard fragment animations and both back-entry lists
     * null, so altersBackStack is false.
     */
    public static final Entry DEFAULT_ENTRY = new Entry();

    /**
     * Static and bound to the main looper, so deferred checks from onDestroyView run on the UI
     * thread for every instance.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private String name;
    /**
     * Animation resource to use for the next onCreateAnimation call only; 0 means none is pending.
     */
    private int forcefeedAnimation;
    /**
     * Uptime in milliseconds at which the latest exit animation ends; stays 0 if no exit animation
     * was created.
     */
    private long exitAnimationEnd;
    /**
     * Set when the fragment is restored from saved state or once its view has been destroyed;
     * isInitialNavigation is its negation.
     */
    private boolean isViewRecreated;
    /**
     * The last orientation seen, so configuration changes that keep the orientation don't call
     * onOrientationChange.
     */
    private int orientation;
    private Showcase showcase;

    protected App getApp() {
        return App.getInstance();
    }

    /**
     * Falls back to the App's current activity when the host is not an AppActivity or the fragment
     * is detached; the result can still be null, which is why every caller checks it.
     */
    AppActivity getAppActivity() {
        if (getActivity() instanceof AppActivity)
            return (AppActivity) getActivity();
        return getApp().getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            isViewRecreated = true;
        orientation = getResources().getConfiguration().orientation;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The stored orientation is updated even without a view, so a later change is compared
        // against the current value.
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            if (getView() != null)
                onOrientationChange(orientation);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isViewRecreated = true;
        if (showcase != null)
            showcase.cancel();

        // The exit animation (if any) is created right after this call, in the same transaction.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Re-checks on each run, because a parent's exit animation may end later than this
                // fragment's. With an end at 1500 and uptime at 1200, it posts itself again after
                // 300 ms. The hook fires only once the time has passed and no new view exists; if
                // a view was created in the meantime, this destruction never reaches
                // onDestroyViewAfterAnimation.
                long remaining = getExitAnimationEnd() - SystemClock.uptimeMillis();
                if (remaining > 0) {
                    handler.postDelayed(this, remaining);
                } else if (getView() == null) {
                    onDestroyViewAfterAnimation();
                }
            }
        });
    }

    /**
     * Runs on the main thread after the view is gone and all pending exit animations have
     * finished; the default does nothing.
     */
    protected void onDestroyViewAfterAnimation() {
    }

    /** End of this fragment's exit animation, or of an enclosing fragment's, whichever is later. */
    private long getExitAnimationEnd() {
        // Starts from this fragment's own end time and takes the maximum over every enclosing
        // AppFragment; the result may already lie in the past.
        long end = exitAnimationEnd;
        for (Fragment parent = getParentFragment(); parent != null; parent = parent.getParentFragment()) {
            if (parent instanceof AppFragment)
                end = Math.max(end, ((AppFragment) parent).exitAnimationEnd);
        }
        return end;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A forced animation replaces nextAnim and is cleared at once, so it applies once. Enter
        // animations play only when forced: an enter with nextAnim set and nothing forced returns
        // null. Exit animations always play and record their end time.
        int animation = nextAnim;
        boolean isForcefed = forcefeedAnimation != 0;
        if (isForcefed) {
            animation = forcefeedAnimation;
            forcefeedAnimation = 0;
        }
        if (animation == 0 || getActivity() == null || (enter && !isForcefed))
            return null;

        Animation anim = AnimationUtils.loadAnimation(getActivity(), animation);
        // The end time feeds the delayed check in onDestroyView.
        if (!enter)
            exitAnimationEnd = SystemClock.uptimeMillis() + anim.computeDurationHint();
        return anim;
    }

    /**
     * The animation is used by the next onCreateAnimation call, whether that call is for entering
     * or exiting.
     */
    public void forcefeedTransitionsOnce(@AnimRes int animation) {
        forcefeedAnimation = animation;
    }

    public boolean isAlive() {
        // True only while the fragment is added, not detached, not being removed, and has a view;
        // the async callbacks in subclasses check it before touching the UI.
        return isAdded() && !isDetached() && !isRemoving() && getView() != null;
    }

    public boolean isInitialNavigation() {
        return !isViewRecreated;
    }

    public void navigate(Fragment fragment) {
        AppActivity activity = getAppActivity();
        if (activity != null)
            activity.navigate(fragment);
    }

    public boolean navigateBack() {
        AppActivity activity = getAppActivity();
        return activity != null && activity.navigateBack();
    }

    public void navigateHome() {
        AppActivity activity = getAppActivity();
        if (activity != null)
            activity.navigateHome();
    }

    public void setName(@StringRes int resId) {
        // When the fragment is not attached, getContext is null and the App resources are used
        // instead.
        setName(getContext() != null ? getContext().getString(resId) : getApp().getString(resId));
    }

    public void setName(String name) {
        this.name = name;
        // The name is stored before these checks, so getName returns it even when the toolbar is
        // not updated. The toolbar title changes only for a non-empty name on an added fragment
        // that sets toolbar titles and is the activity's current fragment.
        if (name == null || name.isEmpty() || !isAdded() || !setsToolbarTitle())
            return;
        AppActivity activity = getAppActivity();
        if (activity != null && activity.getCurrentFragment() == this) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null)
                actionBar.setTitle(name);
        }
    }

    public String getName() {
        // Never returns null; an unset name reads as "".
        return name == null ? "" : name;
    }

    public Entry getEntry(Fragment currentFragment) {
        return DEFAULT_ENTRY;
    }

    public String getEntryName() {
        return null;
    }

    public boolean isEntryPoint() {
        return false;
    }

    public boolean isMenuEnabled() {
        return false;
    }

    public boolean isMenuBlocked() {
        return false;
    }

    public int getMenuId() {
        return 0;
    }

    public boolean isToolbarEnabled() {
        return true;
    }

    public boolean setsToolbarTitle() {
        return true;
    }

    public float getHeaderElevation() {
        return -1;
    }

    public HeaderAdapter getHeaderAdapter() {
        return null;
    }

    public boolean inflateHeaderExtras(LayoutInflater inflater, ViewGroup container) {
        // The default empties the container, so header extras from another screen don't remain,
        // and returns false.
        container.removeAllViews();
        return false;
    }

    public int getHeaderOffset() {
        AppActivity activity = getAppActivity();
        if (activity == null)
            return 0;
        // Passes OFFSET_LIST only when this screen supplies a header adapter; otherwise the flag
        // is 0.
        return activity.getToolbarOffset(getHeaderAdapter() != null ? AppActivity.OFFSET_LIST : 0);
    }

    public void setHeaderShift(float shift) {
        AppActivity activity = getAppActivity();
        if (activity != null)
            activity.setHeaderShift(shift);
    }

    public void setPageOffset(float offset) {
    }

    public void enableFullscreen(boolean enable) {
        AppActivity activity = getAppActivity();
        if (activity != null)
            activity.enableFullscreen(enable);
    }

    public void onOrientationChange(int orientation) {
    }

    public boolean onBackPressed() {
        // An open showcase takes the back press and is cancelled, and true tells the caller the
        // press was handled.
        if (showcase != null && showcase.isOpen()) {
            showcase.cancel();
            return true;
        }
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean interceptNavigation() {
        return false;
    }

    public void promptNavigate(NavigationPromptListener listener) {
        // The default allows navigation at once, without prompting.
        listener.onAction(true);
    }

    public void invalidate() {
    }

    public void scrollToTop() {
        View view = getView();
        if (view == null)
            return;
        // Breadth-first, so the RecyclerView closest to the root is scrolled, the earliest child
        // winning at equal depth; only that one scrolls.
        Queue<View> views = new ArrayDeque<>();
        views.add(view);
        while (!views.isEmpty()) {
            View current = views.poll();
            if (current instanceof RecyclerView) {
                ((RecyclerView) current).smoothScrollToPosition(0);
                return;
            }
            if (current instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) current;
                for (int i = 0; i < group.getChildCount(); i++)
                    views.add(group.getChildAt(i));
            }
        }
    }

    public Showcase getShowcase() {
        // Created on first use and reused; onDestroyView and onBackPressed cancel it.
        if (showcase == null)
            showcase = new Showcase(getActivity(), getApp().getStorage());
        return showcase;
    }

    public interface NavigationPromptListener {
        void onAction(boolean allow);
    }

    /**
     * Immutable description of how navigating to a screen changes the back stack and which
     * animations play. Null back-entry lists leave the stack as it is.
     */
    public static class Entry {
        private final List<String> acceptableBackEntries;
        private final List<String> inacceptableBackEntries;
        private final int forwardInAnimation;
        private final int forwardOutAnimation;
        private final int backwardInAnimation;
        private final int backwardOutAnimation;
        private final int forcefeedInAnimation;
        private final int forcefeedOutAnimation;
        private final List<Fragment> injectedFragments;

        public Entry() {
            this(null, null);
        }

        /** Clears the back stack down to the nearest entry named in acceptableBackEntries. */
        public Entry(List<String> acceptableBackEntries) {
            this(acceptableBackEntries, null);
        }

        /** Also pops the entries on top of the back stack that are named in inacceptableBackEntries. */
        public Entry(List<String> acceptableBackEntries, List<String> inacceptableBackEntries) {
            // Uses the standard fragment enter, exit, pop-enter and pop-exit animations, with no
            // forced transitions and no injected fragments.
            this(acceptableBackEntries, inacceptableBackEntries,
                    R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_pop_enter, R.anim.fragment_pop_exit,
                    0, 0, null);
        }

        private Entry(List<String> acceptableBackEntries, List<String> inacceptableBackEntries,
                      int forwardIn, int forwardOut, int backwardIn, int backwardOut,
                      int forcefeedIn, int forcefeedOut, List<Fragment> injectedFragments) {
            this.acceptableBackEntries = acceptableBackEntries;
            this.inacceptableBackEntries = inacceptableBackEntries;
            this.forwardInAnimation = forwardIn;
            this.forwardOutAnimation = forwardOut;
            this.backwardInAnimation = backwardIn;
            this.backwardOutAnimation = backwardOut;
            this.forcefeedInAnimation = forcefeedIn;
            this.forcefeedOutAnimation = forcefeedOut;
            this.injectedFragments = injectedFragments;
        }

        public static Entry withNoAnimations() {
            // All animation ids are 0 and both lists are null, so no animation plays and the back
            // stack is not altered.
            return new Entry(null, null, 0, 0, 0, 0, 0, 0, null);
        }

        public boolean altersBackStack() {
            // True if either list is non-null, even an empty one.
            return acceptableBackEntries != null || inacceptableBackEntries != null;
        }

        public List<String> getAcceptableBackEntries() {
            return acceptableBackEntries;
        }

        public List<String> getInacceptableBackEntries() {
            return inacceptableBackEntries;
        }

        public boolean forcefeedTransitions() {
            // True if either forced animation id is non-zero.
            return forcefeedInAnimation != 0 || forcefeedOutAnimation != 0;
        }

        public int getForcefeedInAnimation() {
            return forcefeedInAnimation;
        }

        public int getForcefeedOutAnimation() {
            return forcefeedOutAnimation;
        }

        public int getForwardInAnimation() {
            return forwardInAnimation;
        }

        public int getForwardOutAnimation() {
            return forwardOutAnimation;
        }

        public int getBackwardInAnimation() {
            return backwardInAnimation;
        }

        public int getBackwardOutAnimation() {
            return backwardOutAnimation;
        }

        public boolean injectsFragments() {
            // Null and empty both count as no injection.
            return injectedFragments != null && !injectedFragments.isEmpty();
        }

        public List<Fragment> getInjectedFragments() {
            return injectedFragments;
        }
    }
}
