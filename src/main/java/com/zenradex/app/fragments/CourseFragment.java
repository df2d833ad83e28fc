/*
 * Lists the modules of a course the user picks from their profile's skills, with a header showing
 * the course name, progress and icon. The course list is the profile's skills plus one appended
 * entry with id 0 that opens ManageCoursesFragment. The chosen id is stored under
 * SELECTED_COURSE_KEY and restored whenever the list is rebuilt. Choosing a course goes through
 * onClick(DialogInterface, int) into loadCourse, which asks CourseManager for the course and then
 * fills the adapter. The fragment listens for profile changes from onCreateView until
 * onDestroyView; each change rebuilds the list and reopens a visible picker.
 */
package com.zenradex.app.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenradex.app.R;
import com.zenradex.app.adapters.CourseSelectionAdapter;
import com.zenradex.app.adapters.ModuleAdapter;
import com.zenradex.app.dialogs.PickerDialog;
import com.zenradex.app.fragments.profile.ManageCoursesFragment;
import com.zenradex.app.views.LoadingView;
import com.zenradex.app.views.RecyclerViewHeader;
import com.zenradex.core.CourseManager;
import com.zenradex.core.ImageManager;
import com.zenradex.core.UserManager;
import com.zenradex.core.models.CourseBase;
import com.zenradex.core.models.Profile;
import com.zenradex.core.models.UserCourse;

import java.util.ArrayList;
import java.util.List;

public class CourseFragment extends ModulesFragmentBase implements DialogInterface.OnClickListener, View.OnClickListener, UserManager.ProfileListener {

    public static final String SELECTED_COURSE_KEY = "selected_course_id";

    private ModuleAdapter adapter;

    private List<CourseBase> courses;
    /**
     * 0 means no course is loaded; it matches the id of the appended manage entry, so that entry
     * is never loaded as a course.
     */
    private int selectedCourseId = 0;

    private View spinner;
    private LoadingView loadingView;

    private ImageView courseIcon;
    private TextView courseName;
    private ProgressBar courseProgress;
    private PickerDialog pickerDialog;
    private View noCourses;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate, so it outlives view recreation; it starts empty until a course
        // loads.
        adapter = new ModuleAdapter(getContext(), 0, new ArrayList<>());
        adapter.setListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course, container, false);

        spinner = view.findViewById(R.id.course_spinner);
        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        courseIcon = (ImageView) view.findViewById(R.id.course_icon);
        courseName = (TextView) view.findViewById(R.id.course_name);
        courseProgress = (ProgressBar) view.findViewById(R.id.course_progress);
        noCourses = view.findViewById(R.id.no_courses);

        view.findViewById(R.id.no_courses_button).setOnClickListener(this);
        view.findViewById(R.id.change_course_button).setOnClickListener(this);
        spinner.setOnClickListener(this);

        // Must come after the views are found, since refreshCourses toggles spinner and noCourses.
        refreshCourses();
        getApp().getUserManager().addListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getApp().getUserManager().removeListener(this);
    }

    protected void refreshCourses() {
        UserManager userManager = getApp().getUserManager();
        // A new list, so appending the manage entry leaves the profile's own list unchanged.
        courses = new ArrayList<>(userManager.getProfile().getSkills());
        courses.add(new CourseBase() {
            @Override
            public int getId() {
                return 0;
            }

            @Override
            public String getName() {
                return "Manage your courses";
            }
        });

        // More than one entry means at least one real course; two skills give a size of 3.
        if (courses.size() > 1) {
            int selection = 0;
            // A saved id that is no longer in the list (or 0) leaves selection at 0, the first
            // real course, because the manage entry is always last.
            int savedId = getApp().getStorage().getInt(SELECTED_COURSE_KEY, 0);
            if (savedId > 0) {
                for (int i = 0; i < courses.size(); i++)
                    if (courses.get(i).getId() == savedId) {
                        selection = i;
                        break;
                    }
            }
            // Reuses the picker's click handler with a null dialog to load or refresh the
            // selection.
            onClick(null, selection);
            spinner.setVisibility(View.VISIBLE);
            noCourses.setVisibility(View.GONE);
        } else {
            adapter.setItems(new ArrayList<>());
            spinner.setVisibility(View.GONE);
            noCourses.setVisibility(View.VISIBLE);
            selectedCourseId = 0;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerViewHeader header = (RecyclerViewHeader)view.findViewById(R.id.recycler_view_header);
        header.attachTo((RecyclerView)view.findViewById(R.id.recycler_view));
    }

    private void loadCourse(final int id) {
        // The id is stored before the request, so a failed load is still the one restored next
        // time.
        selectedCourseId = id;
        getApp().getStorage().setInt(SELECTED_COURSE_KEY, selectedCourseId);
        updateSpinnerView(id);
        loadingView.setMode(LoadingView.MODE_LOADING);
        // Old modules are cleared so they don't show under the new course's header while loading.
        adapter.setItems(new ArrayList<>());
        getApp().getCourseManager().loadCourse(id, new CourseManager.RequestListener() {
            @Override
            public void onSuccess() {
                // Progress is loaded for the same id; the adapter takes its course id from
                // CourseManager.
                getApp().getProgressManager().loadCourse(id);
                loadingView.setMode(LoadingView.MODE_HIDDEN);
                adapter.setCourseId(getApp().getCourseManager().getCourseId());
                adapter.setItems(getApp().getCourseManager().getCourse().getModules());
            }

            @Override
            public void onFailure() {
                loadingView.setMode(LoadingView.MODE_ERROR);
            }
        });
    }

    private void updateSpinnerView(final int id) {
        for (final UserCourse userCourse : getApp().getUserManager().getProfile().getSkills())
            if (userCourse.getId() == id) {
                courseName.setText(userCourse.getName());
                // Turns the fraction into a percent with truncation: 0.375 becomes 37.
                final int progress = (int)(userCourse.getProgress() * 100);
                courseProgress.post(new Runnable() {
                    @Override
                    public void run() {
                        courseProgress.setProgress(progress);
                    }
                });
                Log.i("UpdateProgress", String.valueOf((int)(userCourse.getProgress() * 100)));
                getApp().getImageManager().getCourseIcon(userCourse.getId(), new ImageManager.Listener() {
                    @Override
                    public void onResult(Bitmap bitmap) {
                        // The icon arrives asynchronously and is dropped if the user has picked
                        // another course meanwhile.
                        if (bitmap != null && selectedCourseId == id)
                            courseIcon.setImageBitmap(bitmap);
                    }
                });
                break;
            }
    }

    @Override
    protected ModuleAdapter getAdapter() {
        return this.adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which indexes courses, the same list handed to CourseSelectionAdapter.
        int id = courses.get(which).getId();
        if (id == 0) {
            navigate(new ManageCoursesFragment());
        } else if (id != selectedCourseId) {
            loadCourse(id);
        } else {
            // Picking the current course again reloads only when the adapter is empty and the
            // loading view mode is 0; otherwise only the header is refreshed.
            if (adapter.getItemCount() == 0 && loadingView.getMode() == 0)
                loadCourse(id);
            else
                updateSpinnerView(id);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_course_button:
            case R.id.course_spinner:
                showCoursePicker();
                break;
            case R.id.no_courses_button:
                navigate(new ManageCoursesFragment());
                break;
            // This button sits in the picker's header; the dialog is dismissed first, and
            // navigation is posted so it runs after the current click finishes.
            case R.id.manage_courses_button:
                if (pickerDialog != null) {
                    pickerDialog.dismiss();
                    pickerDialog = null;
                }
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        navigate(new ManageCoursesFragment());
                    }
                });
                break;
        }
    }

    /**
     * Builds a new dialog and header on each call and keeps the dialog in pickerDialog so it can
     * be dismissed later.
     */
    protected void showCoursePicker() {
        @SuppressLint("InflateParams")
        View header = LayoutInflater.from(getContext()).inflate(R.layout.view_course_picker_header, null, false);
        header.findViewById(R.id.manage_courses_button).setOnClickListener(this);
        pickerDialog = PickerDialog.build(getContext())
                .setAdapter(new CourseSelectionAdapter(courses))
                .setListener(this)
                .setCustomTitleView(header)
                .create();
        pickerDialog.show(getChildFragmentManager());
    }

    @Override
    public void onProfileUpdated(Profile profile) {
        refreshCourses();
        // A picker that is showing is rebuilt so it lists the updated courses.
        if (pickerDialog != null && pickerDialog.isVisible()) {
            pickerDialog.dismiss();
            showCoursePicker();
        }
    }
}
