/*
 * Lists the courses known to the course manager and lets the user add, reset, remove or preview
 * them. The adapter is built once in `onCreate` and filled with a copy of the cached course list.
 * A refresh from the course manager follows on every view creation. Reset and remove first ask for
 * confirmation. Each action shows a loading dialog, sends a web request with the course id and
 * runs an optional follow-up step. It then updates the user profile and reloads the list,
 * dismissing the dialog only after the profile update answers.
 */
package com.zenradex.app.fragments.profile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.adapters.ManageCoursesAdapter;
import com.zenradex.app.dialogs.CoursePreviewDialog;
import com.zenradex.app.dialogs.LoadingDialog;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.CourseFragment;
import com.zenradex.app.views.DividerItemDecoration;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.CourseManager;
import com.zenradex.core.models.CourseInfo;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ProfileResult;
import com.zenradex.core.web.ServiceError;
import com.zenradex.core.web.ServiceResult;

import java.util.ArrayList;

public class ManageCoursesFragment extends AppFragment implements ManageCoursesAdapter.Listener {

    private ManageCoursesAdapter adapter;
    private LoadingView loadingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_manage_courses);
        // Created with the fragment, not the view, so its items outlive view recreation.
        // `loadCourses` reads its item count to pick the loading mode.
        adapter = new ManageCoursesAdapter(getContext());
        adapter.setListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_courses, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);

        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        // Retry runs the same refresh as the first load.
        loadingView.setErrorRes(R.string.internet_connection_failed);
        loadingView.setLoadingRes(R.string.loading);
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                loadCourses();
            }
        });

        // A copy is handed over, so the adapter's list is separate from the course manager's list.
        if (getApp().getCourseManager().getCourses() != null)
            adapter.setCourses(new ArrayList<>(getApp().getCourseManager().getCourses()));
        // Always refreshes, even when cached courses are already on screen.
        loadCourses();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        loadingView.setOnRetryListener(null);
    }

    private void loadCourses() {
        // The spinner appears only when nothing is listed. With cached items the refresh is
        // silent.
        if (adapter.getItemCount() == 0)
            loadingView.setMode(LoadingView.MODE_LOADING);
        getApp().getCourseManager().updateCourses(new CourseManager.RequestListener() {
            @Override
            public void onSuccess() {
                // The callback can arrive after the fragment is gone.
                if (!isAlive())
                    return;
                loadingView.setMode(LoadingView.MODE_HIDDEN);
                adapter.setCourses(new ArrayList<>(getApp().getCourseManager().getCourses()));
            }

            @Override
            public void onFailure() {
                // An error is shown only when the list is empty. Otherwise the stale list stays
                // visible.
                if (isAlive())
                    loadingView.setMode(adapter.getItemCount() == 0 ? LoadingView.MODE_ERROR : LoadingView.MODE_HIDDEN);
            }
        });
    }

    @Override
    public void onAddClick(final CourseInfo course) {
        runAction("Profile/AddCourse", course, new Runnable() {
            @Override
            public void run() {
                // After a successful add, the course id is stored under
                // `CourseFragment.SELECTED_COURSE_KEY`.
                getApp().getStorage().setInt(CourseFragment.SELECTED_COURSE_KEY, course.getId());
            }
        });
    }

    @Override
    public void onResetClick(final CourseInfo course) {
        MessageDialog.create(getContext(), R.string.manage_courses_reset_title, R.string.manage_courses_reset_text,
                R.string.action_reset, R.string.action_cancel, new MessageDialog.Listener() {
                    @Override
                    public void onResult(int result) {
                        // Only the positive button acts; cancelling does nothing.
                        if (result == DialogInterface.BUTTON_POSITIVE)
                            runAction("Profile/ResetCourse", course, new Runnable() {
                                @Override
                                public void run() {
                                    // After a reset, progress is synced with `ProgressManager`.
                                    getApp().getProgressManager().sync();
                                }
                            });
                    }
                }).show(getChildFragmentManager());
    }

    @Override
    public void onRemoveClick(final CourseInfo course) {
        MessageDialog.create(getContext(), R.string.manage_courses_remove_title, R.string.manage_courses_remove_text,
                R.string.action_remove, R.string.action_cancel, new MessageDialog.Listener() {
                    @Override
                    public void onResult(int result) {
                        if (result == DialogInterface.BUTTON_POSITIVE)
                            runAction("Profile/RemoveCourse", course, null);
                    }
                }).show(getChildFragmentManager());
    }

    @Override
    public void onCourseClick(CourseInfo course) {
        CoursePreviewDialog.forCourse(course.getId()).show(getChildFragmentManager());
    }

    /**
     * On failure, the dialog is dismissed and, if the fragment is alive, either the no-connection
     * dialog or the generic error dialog is shown. On success, `onSuccess` runs even if the
     * fragment is gone, then the profile update follows.
     */
    private void runAction(String action, CourseInfo course, final Runnable onSuccess) {
        final LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getChildFragmentManager());
        getApp().getWebService().request(ServiceResult.class, action,
                ParamMap.create().add("courseId", course.getId()), new Response.Listener<ServiceResult>() {
                    @Override
                    public void onResponse(ServiceResult response) {
                        if (!response.isSuccessful()) {
                            // Dismissed before the `isAlive` check so that the dialog closes in
                            // either case.
                            loadingDialog.dismiss();
                            if (!isAlive())
                                return;
                            if (response.getError() == ServiceError.NO_CONNECTION)
                                MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                            else
                                MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
                            return;
                        }
                        if (onSuccess != null)
                            onSuccess.run();
                        getApp().getUserManager().updateProfile(new Response.Listener<ProfileResult>() {
                            @Override
                            public void onResponse(ProfileResult response) {
                                // The dialog stays up through the profile update and closes only
                                // when it answers. The list reloads only while the fragment is
                                // alive.
                                loadingDialog.dismiss();
                                if (isAlive())
                                    loadCourses();
                            }
                        });
                    }
                });
    }
}
