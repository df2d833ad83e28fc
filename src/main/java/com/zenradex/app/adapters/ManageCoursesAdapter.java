/*
 * Lists courses, each with its icon, name and learner count. Courses that are not enabled show an
 * add button, and enabled ones show reset and remove buttons. Taps on these buttons or on the row
 * are forwarded with the CourseInfo to a Listener, which must be set before the first tap.
 * setCourses keeps the passed list itself, so clear empties that same list object.
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.CourseInfo;
import com.zenradex.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ManageCoursesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private Listener listener;
    private List<CourseInfo> courses = new ArrayList<>();

    public ManageCoursesAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps a reference to the given list rather than a copy, then redraws every row.
     */
    public void setCourses(List<CourseInfo> courses) {
        this.courses = courses;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.view_manage_course_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ViewHolder)holder).bind(courses.get(position));
    }

    @Override
    public int getItemCount() {
        return courses.size();
    }

    public void clear() {
        courses.clear();
        notifyDataSetChanged();
    }

    /**
     * Redraws only the row of a course found in the list by equals; unknown courses are ignored.
     */
    public void notifyChanged(CourseInfo course) {
        int index = courses.indexOf(course);
        if (index != -1) {
            notifyItemChanged(index);
        }
    }

    /**
     * One row per course; it records the bound course so clicks and late icon loads know which
     * course they belong to.
     */
    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView courseIcon;
        private TextView courseName;
        private TextView details;
        private Button addButton;
        private Button resetButton;
        private Button removeButton;

        private CourseInfo course;

        public ViewHolder(View itemView) {
            super(itemView);

            courseIcon = itemView.findViewById(R.id.course_icon);
            courseName = itemView.findViewById(R.id.course_name);
            details = itemView.findViewById(R.id.course_details);
            addButton = itemView.findViewById(R.id.course_add_button);
            resetButton = itemView.findViewById(R.id.course_reset_button);
            removeButton = itemView.findViewById(R.id.course_remove_button);

            addButton.setOnClickListener(this);
            resetButton.setOnClickListener(this);
            removeButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        public void bind(final CourseInfo course) {
            this.course = course;

            courseName.setText(course.getName());

            // Clears the previous course's icon, since rows are recycled.
            courseIcon.setImageDrawable(null);
            App.getInstance().getImageManager().getCourseIcon(course.getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap bmp) {
                    // Skips null results and any icon that arrives after this row was rebound to
                    // another course object.
                    if (bmp != null && ViewHolder.this.course == course) {
                        courseIcon.setImageBitmap(bmp);
                    }
                }
            });

            // The learner count goes through the short number formatter, and the enabled flag
            // picks add versus reset and remove.
            details.setText(context.getString(R.string.course_learners_format, StringUtils.toShortNumberString(this.course.getLearners(), false)));
            addButton.setVisibility(this.course.isEnabled() ? View.GONE : View.VISIBLE);
            resetButton.setVisibility(this.course.isEnabled() ? View.VISIBLE : View.GONE);
            removeButton.setVisibility(this.course.isEnabled() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.course_add_button:
                    listener.onAddClick(course);
                    break;

                case R.id.course_reset_button:
                    listener.onResetClick(course);
                    break;

                case R.id.course_remove_button:
                    listener.onRemoveClick(course);
                    break;

                // Any other click, such as on the row itself, is reported as a course click.
                default:
                    listener.onCourseClick(course);
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Actions a course row can report, each with the row's course.
     */
    public interface Listener {
        void onResetClick(CourseInfo course);
        void onRemoveClick(CourseInfo course);
        void onAddClick(CourseInfo course);
        void onCourseClick(CourseInfo course);
    }
}
