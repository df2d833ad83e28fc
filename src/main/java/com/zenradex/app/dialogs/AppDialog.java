/*
 * A dialog fragment base that holds back showing and dismissing until its host can accept fragment
 * transactions. If the activity is not active, or the commit throws IllegalStateException, show
 * records the open time and puts the dialog in the activity's queue through enqueueDialog. A
 * dismiss made while the dialog is queued, or while it has no usable fragment manager, only sets
 * isDismissPending. That flag is consumed either by the replayed show, which then returns without
 * showing, or by onStart, which dismisses right away. Subclasses supply their window in
 * onCreateAppDialog and may turn off width fitting through fitHorizontal.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;

import com.zenradex.app.App;
import com.zenradex.app.AppActivity;
import com.zenradex.app.R;

public class AppDialog extends AppCompatDialogFragment {

    /**
     * Static, so it is shared by every AppDialog. It is set on each show call that gets past the
     * pending dismiss check, including those that end up queued.
     */
    private static long lastOpenedMillis;

    /**
     * True while waiting in the activity's queue. The next show call is then treated as the replay
     * of that queue.
     */
    private boolean isQueued;
    /**
     * A dismiss requested when it could not be committed, kept until a replayed show or onStart
     * acts on it.
     */
    private boolean isDismissPending;

    public static long getLastOpenedMillis() {
        return lastOpenedMillis;
    }

    protected App getApp() {
        return App.getInstance();
    }

    protected void navigate(Fragment fragment) {
        AppActivity activity = getApp().getActivity();
        if (activity != null)
            activity.navigate(fragment);
    }

    /** Shows the dialog now, or when the activity resumes if it is not active. */
    public void show(FragmentManager fragmentManager) {
        // A replayed show with a pending dismiss ends here, so a dialog dismissed while queued is
        // never shown. A fresh show instead drops any old pending dismiss.
        if (isQueued) {
            isQueued = false;
            if (isDismissPending) {
                isDismissPending = false;
                return;
            }
        } else {
            isDismissPending = false;
        }

        lastOpenedMillis = System.currentTimeMillis();
        AppActivity activity = getApp().getActivity();
        if (activity != null && !activity.isActive()) {
            enqueue(activity);
            return;
        }
        // A null manager falls back to the activity's own.
        if (fragmentManager == null && activity != null)
            fragmentManager = activity.getSupportFragmentManager();
        try {
            show(fragmentManager, getClass().getName());
        } catch (IllegalStateException e) {
            // the given manager's host is gone or has saved its state
            if (activity == null)
                throw e;
            // The retry uses the activity's manager only when the activity is active and that
            // manager differs from the one that failed. If it is not tried, or it also fails, the
            // dialog waits in the queue. With no activity at all the exception is rethrown.
            if (activity.isActive() && fragmentManager != activity.getSupportFragmentManager()) {
                try {
                    show(activity.getSupportFragmentManager(), getClass().getName());
                    return;
                } catch (IllegalStateException ignored) {
                }
            }
            enqueue(activity);
        }
    }

    private void enqueue(AppActivity activity) {
        isQueued = true;
        activity.enqueueDialog(this);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return onCreateAppDialog(savedInstanceState);
    }

    public Dialog onCreateAppDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A dismiss requested before the fragment could commit is carried out as soon as it
        // starts.
        if (isDismissPending) {
            isDismissPending = false;
            dismissAllowingStateLoss();
            return;
        }

        Dialog dialog = getDialog();
        Window window = dialog != null ? dialog.getWindow() : null;
        if (window != null && fitHorizontal()) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int margin = getResources().getDimensionPixelSize(R.dimen.app_dialog_margin);
            int maxWidth = getResources().getDimensionPixelSize(R.dimen.app_dialog_max_width);
            // Example: a 1080 px screen with a 48 px margin and a 900 px maximum gives min(984,
            // 900) = 900 px wide.
            window.setLayout(Math.min(metrics.widthPixels - 2 * margin, maxWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** Whether the dialog is given the screen's width (less margins, up to a maximum). */
    protected boolean fitHorizontal() {
        return true;
    }

    @Override
    public void dismiss() {
        // Outside the two deferred cases, a resumed dialog dismisses normally. A non-resumed one
        // allows state loss, because committing after state is saved would throw.
        if (isQueued || !canCommit()) {
            isDismissPending = true;
            return;
        }
        if (isResumed())
            super.dismiss();
        else
            super.dismissAllowingStateLoss();
    }

    @Override
    public void dismissAllowingStateLoss() {
        if (isQueued || !canCommit()) {
            isDismissPending = true;
            return;
        }
        super.dismissAllowingStateLoss();
    }

    private boolean canCommit() {
        FragmentManager fragmentManager = getFragmentManager();
        return fragmentManager != null && !fragmentManager.isDestroyed();
    }
}
