/*
 * Shows courses as cards with name, learner count and icon, and a tap hands the course over to the
 * main app's package. If that package has no launch intent, the request is stored in
 * XAppReceiver's shared extras with a timestamp, and the user is sent to the store page instead.
 * setItems replaces the list. getItemSize lets a layout give the first card a row of its own when
 * the count is odd.
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.xapp.XAppReceiver;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.CourseInfo;
import com.zenradex.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SimilarAdapter extends RecyclerView.Adapter<SimilarAdapter.ViewHolder> {

    /**
     * Package id used both to look up a launch intent and to build the store link.
     */
    private static final String MAIN_APP_PACKAGE = "com.zenradex";

    private Context context;
    private List<CourseInfo> courses = new ArrayList<>();

    public SimilarAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<CourseInfo> courses) {
        // Null becomes an empty list, so counting and binding never meet null. Otherwise the
        // caller's list itself is used, not a copy.
        this.courses = courses != null ? courses : new ArrayList<CourseInfo>();
        notifyDataSetChanged();
    }

    // 2 = large item: with an odd number of courses the first one fills a row by itself.
    public int getItemSize(int position) {
        // Example: with 5 courses position 0 returns 2 and positions 1 to 4 return 1. With 4
        // courses every position returns 1.
        if (position == 0 && courses.size() % 2 == 1)
            return 2;
        return 1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.view_similar_adapter_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(courses.get(position));
    }

    @Override
    public int getItemCount() {
        return courses.size();
    }

    private void openCourse(CourseInfo course) {
        // getLaunchIntentForPackage returns null when the package can't be launched, which picks
        // the store path below.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(MAIN_APP_PACKAGE);
        if (intent == null) {
            // The store intent can't carry the request, so the action, course id and the time it
            // was made are left in XAppReceiver's extras.
            XAppReceiver.getExtras().putLong("action_timestamp", System.currentTimeMillis());
            XAppReceiver.getExtras().putString("action", "LoadCourse");
            XAppReceiver.getExtras().putString("actionId", Integer.toString(course.getId()));

            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + MAIN_APP_PACKAGE));
        } else {
            // NEW_TASK together with CLEAR_TASK starts the main app in a fresh task, replacing any
            // task it already had. The action and course id travel as string extras.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("action", "LoadCourse");
            intent.putExtra("actionId", Integer.toString(course.getId()));
        }
        // Both paths are started through the current activity's startStoreActivity.
        App.getInstance().getActivity().startStoreActivity(intent);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView icon;
        private TextView name;
        private TextView details;
        private CourseInfo course;

        public ViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.course_icon);
            name = (TextView) itemView.findViewById(R.id.course_name);
            details = (TextView) itemView.findViewById(R.id.course_details);

            itemView.setOnClickListener(this);
        }

        public void bind(final CourseInfo course) {
            this.course = course;

            name.setText(course.getName());
            details.setText(context.getString(R.string.course_learners_format,
                    StringUtils.toShortNumberString(course.getLearners(), false)));

            // The placeholder is set first, so a recycled card never shows the previous course's
            // icon while the new one loads.
            icon.setImageResource(R.drawable.circle);
            App.getInstance().getImageManager().getCourseIcon(course.getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap bitmap) {
                    // The holder may have been rebound to another course by the time the bitmap
                    // arrives. The reference check drops such late results.
                    if (bitmap != null && ViewHolder.this.course == course)
                        icon.setImageBitmap(bitmap);
                }
            });
        }

        @Override
        public void onClick(View v) {
            // The course is null until the first bind, so a tap before that does nothing.
            if (course != null)
                openCourse(course);
        }
    }
}
