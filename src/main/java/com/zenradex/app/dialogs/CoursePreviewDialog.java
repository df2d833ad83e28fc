/*
 * Shows a course's name, learner count, icon and, if the user has a matching skill, progress, with
 * a button that opens that course. The course id comes from the arguments set by forCourse and is
 * looked up in the course manager. The icon loads through the image manager's callback. The open
 * button dismisses, stores the id under "selected_course_id" and asks the activity to navigate
 * home.
 */
package com.zenradex.app.dialogs;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenradex.app.R;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.CourseInfo;
import com.zenradex.core.models.UserCourse;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.util.StringUtils;

public class CoursePreviewDialog extends AppDialog {

    public static final String ARG_COURSE_ID = "course_id";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_course_preview, container, false);

        final ImageView courseIcon  = (ImageView) view.findViewById(R.id.course_icon);
        TextView courseName = (TextView) view.findViewById(R.id.course_name);
        TextView courseDetails = (TextView) view.findViewById(R.id.course_details);
        ProgressBar courseProgress = (ProgressBar) view.findViewById(R.id.course_progress);
        Button openCourseButton = (Button) view.findViewById(R.id.course_open_button);

        // This expects arguments built by forCourse, which is where the id is put.
        final int courseId = getArguments().getInt(ARG_COURSE_ID);
        CourseInfo course = getApp().getCourseManager().getCourseById(courseId);
        // An unknown id leaves the layout's default texts and progress bar, but the open button
        // still uses the id.
        if (course != null) {
            courseName.setText(course.getName());
            // The learner count is shortened by StringUtils before it is formatted into the label.
            courseDetails.setText(getString(R.string.course_learners_format,
                    StringUtils.toShortNumberString(course.getLearners())));

            // The callback sets the bitmap whenever it arrives, so the icon may appear after the
            // dialog is already visible.
            getApp().getImageManager().getCourseIcon(course.getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap bitmap) {
                    courseIcon.setImageBitmap(bitmap);
                }
            });

            UserCourse skill = getApp().getUserManager().getProfile().getSkill(courseId);
            // Progress is multiplied by 100 and truncated, so 0.456 becomes 45. The bar is hidden
            // when the profile has no skill for this course.
            if (skill != null)
                courseProgress.setProgress((int) (skill.getProgress() * 100f));
            else
                courseProgress.setVisibility(View.GONE);
        }

        openCourseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, then persists the id and calls navigateHome with 0.
                dismiss();
                getApp().getStorage().setInt("selected_course_id", courseId);
                getApp().getActivity().navigateHome(0);
            }
        });

        return view;
    }

    public static CoursePreviewDialog forCourse(int courseId) {
        CoursePreviewDialog dialog = new CoursePreviewDialog();
        dialog.setArguments(new BundleBuilder()
                .putInt(ARG_COURSE_ID, courseId)
                .toBundle());
        return dialog;
    }

}
