/*
 * Supplies rows for a course list or spinner, where a course with id 0 acts as a footer that uses
 * its own layout and shows only a name. Ordinary rows show a name, a circle placeholder that an
 * asynchronously loaded course icon replaces, and progress for UserCourse items. In code-selection
 * mode the progress bar is hidden, and CourseInfo rows show the language name instead of the
 * course name. Two view types keep footer and item views from being recycled into each other, and
 * an id tag on the icon keeps late bitmaps off reused rows.
 */
package com.zenradex.app.adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.CourseBase;
import com.zenradex.core.models.CourseInfo;
import com.zenradex.core.models.UserCourse;

import java.util.List;

public class CourseSelectionAdapter extends BaseAdapter {

    private List<CourseBase> courses;
    private boolean isCodeSelection;

    public CourseSelectionAdapter(List<CourseBase> courses) {
        this.courses = courses;
    }

    public CourseSelectionAdapter(List<CourseBase> courses, boolean isCodeSelection)
    {
        this(courses);
        this.isCodeSelection = isCodeSelection;
    }

    @Override
    public int getCount() {
        return courses.size();
    }

    @Override
    public Object getItem(int position) {
        return courses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the course id, so the footer row reports 0.
        return courses.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final boolean isFooter = getItemViewType(position) == 1;
        if (view == null) {
            if (isFooter) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_course_spinner_footer, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_course_spinner_item, parent, false);
                // Progress is hidden only when the view is inflated; recycled views come from this
                // same adapter, so they stay hidden.
                if (isCodeSelection) {
                    View progress = view.findViewById(R.id.course_progress);
                    progress.setVisibility(View.GONE);
                }
            }
        }

        CourseBase course = courses.get(position);
        final ImageView icon = (ImageView) view.findViewById(R.id.course_icon);
        final TextView nameView = (TextView) view.findViewById(R.id.course_name);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.course_progress);

        if (isCodeSelection && course instanceof CourseInfo) {
            nameView.setText(((CourseInfo)course).getLanguageName());
        } else {
            nameView.setText(course.getName());
        }

        // Footer rows stop here: they get no icon, progress or image request.
        if (isFooter)
            return view;

        // The icon is reset and tagged before the request so the callback can tell whether this
        // view still shows the same course.
        icon.setImageResource(R.drawable.circle);
        icon.setTag(course.getId());
        final int courseId = course.getId();
        if (!isCodeSelection && course instanceof UserCourse) {
            // The value is scaled by 100 and truncated, so 0.456 sets the bar to 45.
            progressBar.setProgress((int)(((UserCourse)course).getProgress() * 100));
        }
        App.getInstance().getImageManager().getCourseIcon(course.getId(), new ImageManager.Listener() {
            @Override
            public void onResult(Bitmap bitmap) {
                // the tag tells whether the recycled view still shows this course
                if (bitmap != null && (int) icon.getTag() == courseId) {
                    icon.setImageBitmap(bitmap);
                }
            }
        });

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // A course id of 0 marks the footer (type 1); every other id gives type 0.
        return courses.get(position).getId() == 0 ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        // This must equal the number of distinct values getItemViewType returns, 0 and 1.
        return 2;
    }
}
