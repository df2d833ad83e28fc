/*
 * Shows a compact preview of another user for one course: name, level, avatar and their challenge
 * win and loss record, with buttons to open the full profile or start a challenge. forChallenge
 * packs the user's id, name, avatar flag and level, plus the course id, into fragment arguments.
 * onCreateView rebuilds a User from those arguments and fills the text fields at once. It then
 * loads the avatar asynchronously and requests contest stats from the web service, filling the
 * progress bar and counts when the reply arrives. Both buttons dismiss the dialog before
 * navigating.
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

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.fragments.ProfileLauncher;
import com.zenradex.app.fragments.challenge.ResultFragment;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.CourseInfo;
import com.zenradex.core.models.User;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.web.GetContestStatsResult;
import com.zenradex.core.web.ParamMap;

public class ProfilePreviewDialog extends AppDialog {

    /**
     * These keys are shared by forChallenge and onCreateView; a key that is not written reads back
     * as 0, null or false from the Bundle.
     */
    public static final String ARG_USER_ID = "user_id";
    public static final String ARG_USER_NAME = "user_name";
    public static final String ARG_HAS_AVATAR = "has_avatar";
    public static final String ARG_USER_LEVEL = "user_level";
    public static final String ARG_COURSE_ID = "course_id";

    private ImageView userAvatar;
    private TextView userName;
    private TextView userLevel;
    private TextView challengeCourse;
    private ProgressBar challengeProgress;
    private TextView challengeWins;
    private TextView challengeLoses;
    private Button openProfileButton;
    private Button startChallengeButton;

    /**
     * Rebuilt from the arguments on every view creation; only id, name, avatar flag and level are
     * set on it, and the button listeners capture it.
     */
    private User user;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_profile_preview, container, false);
        userAvatar = (ImageView) view.findViewById(R.id.user_avatar);
        userName = (TextView) view.findViewById(R.id.user_name);
        userLevel = (TextView) view.findViewById(R.id.user_level);
        challengeCourse = (TextView) view.findViewById(R.id.challenge_course);
        challengeProgress = (ProgressBar) view.findViewById(R.id.profile_challenge_ratio);
        challengeWins = (TextView) view.findViewById(R.id.profile_challenge_wins);
        challengeLoses = (TextView) view.findViewById(R.id.profile_challenge_loses);
        openProfileButton = (Button) view.findViewById(R.id.open_profile_button);
        startChallengeButton = (Button) view.findViewById(R.id.start_challenge_button);

        // Expects the arguments written by forChallenge; a dialog built without them has no Bundle
        // to read.
        final Bundle bundle = getArguments();
        user = new User();
        user.setId(bundle.getInt(ARG_USER_ID));
        user.setName(bundle.getString(ARG_USER_NAME));
        user.setHasAvatar(bundle.getBoolean(ARG_HAS_AVATAR));
        user.setLevel(bundle.getInt(ARG_USER_LEVEL));
        final int courseId = bundle.getInt(ARG_COURSE_ID);

        userName.setText(user.getName());
        userLevel.setText(getString(R.string.profile_level_format, user.getLevel()));

        // The course comes from the app's course manager by the id in the arguments, and only its
        // short name is shown.
        final CourseInfo course = getApp().getCourseManager().getCourseById(courseId);

        challengeCourse.setText(course.getShortName());

        // The placeholder is set first, so it shows until a bitmap arrives and stays if the user
        // has no avatar or the loader returns null.
        userAvatar.setImageResource(R.drawable.no_avatar);
        if (user.hasAvatar()) {
            getApp().getImageManager().getAvatar(user.getId(), user.getAvatarUrl(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap bitmap) {
                    if (bitmap != null)
                        userAvatar.setImageBitmap(bitmap);
                }
            });
        }

        startChallengeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Starts the challenge with the rebuilt user and the course id captured from the
                // arguments.
                navigate(ResultFragment.forUser(user, courseId));
            }
        });

        openProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                navigate(ProfileLauncher.forUser(user));
            }
        });

        // Asks Challenge/GetContestStats for this user's record in this course; the reply arrives
        // asynchronously through the listener.
        getApp().getWebService()
                .request(GetContestStatsResult.class, "Challenge/GetContestStats", ParamMap.create()
                        .add("userId", user.getId())
                        .add("courseId", courseId), new Response.Listener<GetContestStatsResult>() {
                    @Override
                    public void onResponse(GetContestStatsResult response) {
                        // The views are touched only while the dialog is resumed, and a failed
                        // reply leaves the bar and texts as the layout defines them.
                        if (!isResumed() || !response.isSuccessful())
                            return;

                        // The maximum is wins plus losses and the progress is wins, so the bar
                        // shows the share of wins; for example, 3 wins and 1 loss give max 4 and
                        // progress 3, a bar three quarters full.
                        challengeProgress.setMax(response.getStats().getTotalLoses() + response.getStats().getTotalWins());
                        challengeProgress.setProgress(response.getStats().getTotalWins());
                        challengeWins.setText(getString(R.string.profile_won_format, response.getStats().getTotalWins()));
                        challengeLoses.setText(getString(R.string.profile_lost_format, response.getStats().getTotalLoses()));
                    }
                });


        return view;
    }

    /**
     * Copies only the user fields that the preview reads into arguments, so the dialog can be
     * rebuilt from its Bundle.
     */
    public static ProfilePreviewDialog forChallenge(User user, int courseId) {
        ProfilePreviewDialog dialog = new ProfilePreviewDialog();
        dialog.setArguments(new BundleBuilder().putInt(ARG_USER_ID, user.getId())
                .putString(ARG_USER_NAME, user.getName())
                .putBoolean(ARG_HAS_AVATAR, user.hasAvatar())
                .putInt(ARG_USER_LEVEL, user.getLevel())
                .putInt(ARG_COURSE_ID, courseId)
                .toBundle());
        return dialog;
    }
}
