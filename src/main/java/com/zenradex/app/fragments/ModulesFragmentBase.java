/*
 * Shows a course's modules in a two-column grid and routes taps on modules, shortcuts and the
 * certificate to the matching screen or dialog. Subclasses supply the adapter through getAdapter.
 * The span lookup, the item decoration and the progress listener all query it, so it must be
 * available from onViewCreated onward. A progress listener registered in onViewCreated refills the
 * adapter on global progress changes and is removed in onDestroyView. The view, adapter and
 * decoration are released later, in onDestroyViewAfterAnimation. scrollToCurrentModule scrolls to
 * the current module and, when that module sits at position 0, points it out once with a
 * tap-target hint.
 */
package com.zenradex.app.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.zenradex.app.LessonManager;
import com.zenradex.app.R;
import com.zenradex.app.adapters.ModuleAdapter;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.xapp.XAppReceiver;
import com.zenradex.core.ProgressManager;
import com.zenradex.core.models.Module;
import com.zenradex.core.models.ModuleState;

import java.util.List;

public abstract class ModulesFragmentBase extends AppFragment implements ModuleAdapter.Listener {

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private ProgressManager.Listener progressListener;
    private ModuleDecoration moduleDecoration;
    /**
     * Mirrors the last setUserVisibleHint value so the delayed tap-target runnable can skip
     * showing the hint when the page is no longer visible.
     */
    private boolean isVisibleToUser;
    /**
     * Holds the hint on screen, if any, so an orientation change can dismiss it. It is cleared
     * again in the hint's dismiss callback.
     */
    TapTargetView currentTapTargetView;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        layoutManager = new GridLayoutManager(getContext(), 2);
        // Item type 1 takes one of the two spans, so two such items share a row; every other type
        // takes both spans and fills a full row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int itemType = getAdapter().getItemType(position);
                return itemType != 1 ? 2 : 1;
            }
        });
        moduleDecoration = new ModuleDecoration();
        recyclerView.addItemDecoration(moduleDecoration);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(getAdapter());
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Only onGlobalChange does anything; lesson, module and progress changes for single items
        // leave the list as it is.
        progressListener = new ProgressManager.Listener() {
            @Override
            public void onProgressChange(Integer value, int lessonId) {

            }

            @Override
            public void onLessonChange(int moduleId) {

            }

            @Override
            public void onModuleChange(int moduleId) {

            }

            @Override
            public void onGlobalChange() {
                // Replaces the whole item list with the course's current modules, so states such
                // as locked or current are re-read after a global progress change.
                if (getAdapter() != null)
                    getAdapter().setItems(getApp().getCourseManager().getCourse().getModules());
            }
        };
        // Registered here and removed in onDestroyView, so the listener lives only as long as the
        // fragment's view.
        getApp().getProgressManager().addListener(progressListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getApp().getProgressManager().removeListener(progressListener);
        progressListener = null;
    }

    @Override
    public void onDestroyViewAfterAnimation() {
        super.onDestroyViewAfterAnimation();
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView.removeItemDecoration(moduleDecoration);
            moduleDecoration = null;
            recyclerView = null;
        }
        if (layoutManager != null) {
            // The lookup is an anonymous class holding a reference to this fragment, so it is
            // dropped when the view goes away.
            layoutManager.setSpanSizeLookup(null);
        }
    }

    @Override
    public void loadModule(Module module, ModuleState moduleState) {
        // A locked module only shows an explanatory dialog; any other state opens the module's
        // lessons.
        if (moduleState.getState() == ModuleState.LOCKED) {
            MessageDialog.create(getContext(), R.string.module_locked_title,
                    R.string.module_locked_text, R.string.action_ok).show(getChildFragmentManager());
            return;
        }

        navigate(LessonsFragment.forModule(module.getId()));
    }

    /**
     * Opens the app found by the launch-intent lookup for the named package, or its store page
     * when no launch intent exists. In both cases a LoadCourse action is attached with the current
     * course id.
     */
    private void showOneAppDialog() {
        MessageDialog.create(getContext(), R.string.certificate_one_app_title,
                R.string.certificate_one_app_text, R.string.module_one_app_button, -1, new MessageDialog.Listener() {
                    @Override
                    public void onResult(int result) {
                        if (result == Dialog.BUTTON_POSITIVE) {
                            Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.zenradex");
                            // With no installed app, the action cannot ride on the intent, so it
                            // and a timestamp are stored in XAppReceiver's extras and the store
                            // details page is opened instead.
                            if (intent == null) {
                                XAppReceiver.getExtras().putLong("action_timestamp",System.currentTimeMillis());
                                XAppReceiver.getExtras().putString("action", "LoadCourse");
                                XAppReceiver.getExtras().putString("actionId", Integer.toString(getApp().getCourseManager().getCourseId()));
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=com.zenradex"));
                            } else {
                                // The installed app is started as a fresh task with its old task
                                // cleared, and the action travels as intent extras.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("action", "LoadCourse");
                                intent.putExtra("actionId", Integer.toString(getApp().getCourseManager().getCourseId()));
                            }
                            getApp().getActivity().startStoreActivity(intent);
                        }
                    }
                }).show(getChildFragmentManager());
    }

    @Override
    public void loadShortcut(Module module) {
        // Signed-in users may open any shortcut. Guests may open only the first module, from index
        // 1 on, that allows shortcuts.
        if (!getApp().getUserManager().isAuthenticated()) {
            List<Module> modules = getApp().getCourseManager().getCourse().getModules();

            int firstFreeModuleId = -1;
            // The search starts at index 1, so the module at index 0 is never chosen as the free
            // one, even when it allows shortcuts.
            for (int i = 1; i < modules.size(); i++) {
                if (modules.get(i).getAllowShortcut()) {
                    firstFreeModuleId = modules.get(i).getId();
                    break;
                }
            }

            // If no module qualifies, firstFreeModuleId stays -1, and every shortcut by a guest
            // shows the login prompt, unless a module id is -1.
            if (module.getId() != firstFreeModuleId) {
                MessageDialog.create(getContext(), R.string.lesson_login_required_title, R.string.lesson_login_required_text, R.string.action_login, R.string.action_cancel, new MessageDialog.Listener() {
                    @Override
                    public void onResult(int result) {
                        if (result == Dialog.BUTTON_POSITIVE) {
                            navigate(LoginFragment.createBackStackAware());
                        }
                    }
                }).show(getChildFragmentManager());
                return;
            }
        }
        // Reached by signed-in users and by guests tapping the one free module.
        navigate(LessonManager.getShortcutFragment(module.getId()));
    }

    @Override
    public void loadCertificate() {
        showOneAppDialog();
    }

    /**
     * Offsets by item type, using half the parent's inner width. Example: width 1080 with 40
     * padding on each side gives (1080-40-40)/2 = 500. Type 3 gets left 500, type 4 gets right
     * 500, types 2 and 6 get 250 on each side, and other types get no offset.
     */
    private class ModuleDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int position = parent.getChildAdapterPosition(view);
            int padding = (parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight()) / 2;
            int itemType = getAdapter().getItemType(position);
            switch (itemType) {
                case 3:
                    outRect.left = padding;
                    break;
                case 4:
                    outRect.right = padding;
                    break;
                case 2:
                case 6:
                    // The inset depends on the parent's width, so the offsets must be recomputed
                    // after a resize; onOrientationChange invalidates the decorations for this.
                    outRect.left = outRect.right = padding / 2;
                    break;
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
    }

    /**
     * Finds the first Module item whose state is CURRENT, scrolls toward it and stops; non-Module
     * items are skipped. With no current module nothing happens.
     */
    protected void scrollToCurrentModule() {
        final ProgressManager progress = getApp().getProgressManager();
        List<Object> items = getAdapter().getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof Module) {
                final Module module = (Module) items.get(i);
                int state = progress.getModuleState(module.getId()).getState();
                if (state != ModuleState.CURRENT) continue;

                // Targets the item three positions earlier, clamped at 0. For example, i=5 scrolls
                // to 3, and i=1 scrolls to 0.
                int index = Math.max(0, i - 3);
                layoutManager.scrollToPosition(index);
                // The hint is offered only when the current module is at adapter position 0 and
                // the stored flag has not yet been set by a click on the hint.
                if (i == 0 && !getApp().getStorage().getBoolean("module_target_clicked", false)) {
                    // Delayed 100 ms so the scroll and layout can produce the view holder at
                    // position 0 before the hint is attached to it.
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(0);
                            // By the time the delay ends, the row may not be laid out, the
                            // fragment may be gone or the page hidden; any of these cancels the
                            // hint.
                            if (viewHolder == null ||  !isAlive() || !isVisibleToUser) return;

                            currentTapTargetView = TapTargetView.showFor(getActivity(),
                                    TapTarget.forView(viewHolder.itemView.findViewById(R.id.module_circle), getResources().getString(R.string.discover_module_title),
                                            getResources().getString(R.string.discover_module_text))
                                            .outerCircleColor(R.color.app_accent_color)
                                            .outerCircleAlpha(0.96f)
                                            .tintTarget(false)
                                            .transparentTarget(true)
                                            .targetRadius(getApp().getActivity().isPortraitOnly() ? 44 : 66),
                                    new TapTargetView.Listener() {
                                        @Override
                                        public void onTargetClick(TapTargetView view) {
                                            super.onTargetClick(view);
                                            // The flag is saved only on a click on the target, not
                                            // on dismissal, so dismissing the hint without a click
                                            // lets it appear again on a later call.
                                            getApp().getStorage().setBoolean("module_target_clicked", true);
                                            loadModule(module, getApp().getProgressManager().getModuleState(module.getId()));
                                        }

                                        @Override
                                        public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                                            super.onTargetDismissed(view, userInitiated);
                                            // Cleared so onOrientationChange does not dismiss a
                                            // hint that is already gone.
                                            currentTapTargetView = null;
                                        }
                                    }
                            );
                        }
                    }, 100);
                }
                break;
            }
        }
    }

    @Override
    public void onOrientationChange(int orientation) {
        super.onOrientationChange(orientation);
        // Any open hint is closed first, because its target view may move or be rebuilt with the
        // new layout.
        if (currentTapTargetView != null) currentTapTargetView.dismiss(false);
        if (recyclerView == null) return;

        // Reattach the adapter and refresh decorations shortly after the orientation change
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The view may be destroyed during the 100 ms delay, so the field is checked
                // again.
                if (recyclerView != null) {
                    recyclerView.setAdapter(getAdapter());
                    recyclerView.invalidateItemDecorations();
                }
            }
        }, 100);
    }

    /**
     * Must return the same adapter instance for the fragment's view lifetime, since it is set on
     * the list and queried for item types and items.
     */
    protected abstract ModuleAdapter getAdapter();
}
