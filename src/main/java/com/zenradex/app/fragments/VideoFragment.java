/*
 * Plays the slice of a lesson's YouTube video that belongs to the current quiz, from the quiz's
 * start time to its end time, inside an embedded YouTubePlayerFragment, with its own play button,
 * seek bar and elapsed-time label. The player is created when the fragment becomes visible and
 * released when its view goes away, and YouTube callbacks arrive through one shared
 * YoutubeListener. While playback runs, a 100 ms handler loop polls the player's position, smooths
 * the label and seek bar, pulls playback forward if it falls well before the start, and moves to
 * the next screen once the end time is reached. Orientation changes resize the video area and
 * rearrange its controls.
 */
package com.zenradex.app.fragments;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.zenradex.app.LessonManager;
import com.zenradex.app.R;
import com.zenradex.app.fragments.discussion.LessonCommentFragment;
import com.zenradex.app.views.SquareRelativeLayout;
import com.zenradex.core.models.Quiz;
import com.zenradex.core.util.DateTimeUtils;

public class VideoFragment extends LessonFragmentBase {

    /**
     * Guards initializePlayer and removeYoutubeFragment so the YouTube fragment is added at most
     * once and removed only if it was added.
     */
    private boolean isVideoLayoutCreated = false;

    private YouTubePlayerFragment youtubeFragment;
    private YouTubePlayer player;

    private YoutubeListener listener;
    private Handler handler;

    private View rootView;
    private View videoLayout;
    private ImageButton playButton;
    private SquareRelativeLayout videoContainer;
    private View videoOverlay;
    private View videoOverlayPlay;
    private Button quizCommentsButton;
    private View videoDetails;
    private TextView videoTitle;
    private TextView videoTime;
    private SeekBar seekBar;

    private String videoId;
    private int startMillis;
    private int endMillis;
    private int durationMillis;
    private String durationString;

    /**
     * Cleared by onBuffering while the player buffers, so the timer loop stops extrapolating time
     * during a stall.
     */
    private boolean isPlaying;
    /**
     * Set between onAdStarted and onVideoStarted so onPlaying ignores ad playback and does not
     * start the timer for it.
     */
    private boolean isPlayingAd;
    private boolean isPlaybackStarted;
    private boolean isInMinimalMode;
    private boolean isTimerRunning;
    /**
     * Player position and wall-clock time of the last forced seek to startMillis, used by the
     * timer loop so it does not re-seek on every tick.
     */
    private int lastSeekFixMillis;
    private long lastSeekFixSystemMillis;

    private String videoTimeFormat;

    /**
     * lastMillis is the last position the player reported; lastMillisShift is that value plus the
     * time extrapolated in 100 ms steps while the reported position stays the same during
     * playback.
     */
    private int lastMillis = 0;
    private int lastMillisShift = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listener = new YoutubeListener();
        handler = new Handler();
        videoTimeFormat = getString(R.string.video_time_format);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the views are set up, because the seek bar maximum and the time label
        // read durationMillis and durationString.
        loadVideoInfo();

        rootView = inflater.inflate(R.layout.fragment_video, container, false);
        videoLayout = rootView.findViewById(R.id.video_layout);
        videoContainer = (SquareRelativeLayout) rootView.findViewById(R.id.video_container);
        // Keeps the player area at a 16:9 ratio.
        videoContainer.setAspectRatio(16f / 9f);
        quizCommentsButton = ((Button) rootView.findViewById(R.id.quiz_comments_button));
        playButton = (ImageButton) rootView.findViewById(R.id.video_play_button);
        rootView.findViewById(R.id.video_skip_button).setOnClickListener(listener);
        View maximizeButton = rootView.findViewById(R.id.video_maximize_button);
        maximizeButton.setOnClickListener(listener);
        videoOverlay = rootView.findViewById(R.id.video_overlay);
        videoOverlayPlay = rootView.findViewById(R.id.video_play_icon);
        videoOverlayPlay.setOnClickListener(listener);
        playButton.setOnClickListener(listener);

        videoDetails = rootView.findViewById(R.id.video_details);
        videoTime = (TextView) rootView.findViewById(R.id.video_time);

        final LessonManager lessonManager = getLessonManager();
        videoTitle = (TextView) rootView.findViewById(R.id.video_title);
        videoTitle.setText(getString(R.string.video_title_format, lessonManager.getQuizIndex() + 1,
                lessonManager.getQuizCount(), lessonManager.getLesson().getName()));

        seekBar = (SeekBar) rootView.findViewById(R.id.video_seekbar);
        seekBar.setMax(durationMillis);
        seekBar.setOnSeekBarChangeListener(listener);

        if (!getApp().getActivity().isPortraitOnly())
            maximizeButton.setVisibility(View.GONE);

        // Reset so a recreated view starts the label at 0 rather than at the previous position.
        lastMillis = 0;
        lastMillisShift = 0;
        updateVideoTime();

        if (getResources().getBoolean(R.bool.small)) {
            videoTitle.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A top-level fragment is always treated as visible; one nested in a pager starts the
        // player only if it is the page currently shown, and setUserVisibleHint handles later page
        // changes.
        if (getParentFragment() == null || getUserVisibleHint())
            handleUserVisible(true);

        seekBar.setProgress(0);
    }

    @Override
    public void onDestroyView() {
        // Only a top-level fragment pauses here; inside a pager, pausing is driven by
        // setUserVisibleHint(false).
        if (getParentFragment() == null)
            handleUserVisible(false);
        enableFullscreen(false);
        super.onDestroyView();
    }

    @Override
    protected void onDestroyViewAfterAnimation() {
        super.onDestroyViewAfterAnimation();
        removeYoutubeFragment();
        toggleTimer(false);
    }

    private void removeYoutubeFragment() {
        if (isVideoLayoutCreated) {
            if (player != null) {
                player.release();
                player = null;
            }
            // Uses the activity's framework FragmentManager, the same one the fragment was added
            // with in initializePlayer; commitAllowingStateLoss lets the removal go through even
            // after the activity has saved its state.
            getApp().getActivity()
                    .getFragmentManager().beginTransaction()
                    .remove(youtubeFragment)
                    .commitAllowingStateLoss();
            isVideoLayoutCreated = false;
            youtubeFragment = null;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before the view exists there are no widgets to act on, so the hint is only recorded;
        // onViewCreated applies it later.
        if (getView() != null)
            handleUserVisible(isVisibleToUser);
    }

    private void handleUserVisible(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            initializePlayer();
        } else if (player != null && player.isPlaying()) {
            playPause();
        }
        enableFullscreen(isVisibleToUser);
    }

    private void initializePlayer() {
        // The overlays are hidden until onLoaded reports the cued video is ready, which shows them
        // again.
        if (!isVideoLayoutCreated) {
            youtubeFragment = YouTubePlayerFragment.newInstance();
            getApp().getActivity()
                    .getFragmentManager().beginTransaction()
                    .add(R.id.video_container, youtubeFragment)
                    .commit();
            isVideoLayoutCreated = true;
            videoOverlay.setVisibility(View.GONE);
            videoOverlayPlay.setVisibility(View.GONE);

            String developerKey = getResources().getString(R.string.youtube_developer_key);
            youtubeFragment.initialize(developerKey, new YouTubePlayer.OnInitializedListener() {
                @Override
                public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
                    // isAlive() guards each async callback, since initialization may finish after
                    // this fragment has gone.
                    if (isAlive()) {
                        player = youTubePlayer;
                        player.setPlayerStateChangeListener(listener);
                        player.setPlaybackEventListener(listener);
                        player.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
                        // MINIMAL is kept until the timer loop sees playback past startMillis,
                        // then it switches to CHROMELESS.
                        isInMinimalMode = true;
                        View playerView = youtubeFragment.getView();
                        if (playerView != null) {
                            playerView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    playPause();
                                }
                            });
                        }
                        // A restored player keeps its own position, so only a fresh player is cued
                        // at the quiz's start offset.
                        if (!wasRestored) {
                            seekBar.setProgress(0);
                            player.cueVideo(videoId, startMillis);
                        }
                    }
                }

                @Override
                public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
                    if (isAlive())
                        Toast.makeText(getContext(), R.string.unknown_error_title, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void loadVideoInfo() {
        LessonManager lessonManager = getLessonManager();
        videoId = lessonManager.getLesson().getVideoId();
        Quiz quiz = lessonManager.getQuiz();
        // Quiz times are converted to milliseconds, e.g. a start of 12.5 and end of 72.5 give
        // startMillis 12500, endMillis 72500 and durationMillis 60000; the duration string uses
        // whole seconds, here 60.
        startMillis = (int) (quiz.getVideoStart() * 1000);
        endMillis = (int) (quiz.getVideoEnd() * 1000);
        durationMillis = endMillis - startMillis;
        durationString = DateTimeUtils.getDurationString(durationMillis / 1000);
    }

    /**
     * Shows elapsed time within the slice, clamped to 0..duration; e.g. startMillis 12500,
     * lastMillisShift 27900 gives 15400 ms, shown as 15 seconds, while a position before the start
     * is shown as 0.
     */
    private void updateVideoTime() {
        int seconds = Math.max(0, Math.min(lastMillisShift - startMillis, durationMillis) / 1000);
        videoTime.setText(String.format(videoTimeFormat, DateTimeUtils.getDurationString(seconds), durationString));
    }

    private void playPause() {
        if (player != null) {
            // The play button icon shows the action the next tap will perform: the play icon while
            // paused, the pause icon while playing.
            videoOverlay.setVisibility(View.GONE);
            if (player.isPlaying()) {
                player.pause();
                videoOverlayPlay.setVisibility(View.VISIBLE);
                playButton.setImageResource(R.drawable.video_play_button);
            } else {
                playButton.setImageResource(R.drawable.video_pause_button);
                videoOverlayPlay.setVisibility(View.GONE);
                player.play();
            }
        }
    }

    private void skipVideo() {
        // Fullscreen is turned off and the player released before navigating, so the next screen
        // does not inherit them.
        enableFullscreen(false);
        removeYoutubeFragment();
        navigate(LessonManager.getFragment(getLessonManager().getLesson(),
                getLessonManager().getQuizId(), true));
    }

    /**
     * Runs every 100 ms while isTimerRunning is set, rescheduling itself at the end of each run.
     */
    private Runnable timerCallback = new Runnable() {
        @Override
        public void run() {
            final int timerInterval = 100;

            if (player != null) {
                int playerMillis = player.getCurrentTimeMillis();
                // The player reports its position coarsely, so while playing past the start with
                // an unchanged reading, 100 ms is added per tick to keep the seek bar moving; e.g.
                // readings 20000, 20000, 20000 give 20000, 20100, 20200. A changed reading resyncs
                // both values and the label.
                if (playerMillis == lastMillis &&
                        isPlaying &&
                        playerMillis > startMillis + timerInterval) {
                    lastMillisShift += timerInterval;
                } else {
                    lastMillis = playerMillis;
                    lastMillisShift = playerMillis;
                    updateVideoTime();
                }

                // Pulls playback forward when it sits more than 2 s before startMillis, but at
                // most once per 5 s and not again at the same position, so a seek the player has
                // not applied yet is not repeated each tick.
                if (playerMillis != lastSeekFixMillis && playerMillis < startMillis - 2000 &&
                        lastSeekFixSystemMillis < System.currentTimeMillis() - 5000) {
                    lastSeekFixMillis = playerMillis;
                    lastSeekFixSystemMillis = System.currentTimeMillis();
                    player.seekToMillis(startMillis);
                }

                // Progress is relative to the slice start, matching the maximum set to
                // durationMillis.
                seekBar.setProgress(lastMillisShift - startMillis);

                // Reaching endMillis leaves the video and navigates on, which ends the slice
                // without waiting for the whole video.
                if (playerMillis >= endMillis) {
                    skipVideo();
                }

                if (isPlaybackStarted && isInMinimalMode && lastMillis > startMillis &&
                        player != null) {
                    player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
                }
            }
            // Checked after the work above, so toggleTimer(false) or skipVideo stops the loop at
            // this tick.
            if (isTimerRunning)
                handler.postDelayed(timerCallback, timerInterval);
        }
    };

    private void toggleTimer(boolean enable) {
        // Does nothing when already in the requested state, so repeated onPlaying calls cannot
        // queue a second loop.
        if (isTimerRunning != enable) {
            isTimerRunning = enable;
            if (isTimerRunning) {
                // Starts with an immediate tick, which then schedules the next one.
                timerCallback.run();
            } else {
                handler.removeCallbacks(timerCallback);
            }
        }
    }

    @SuppressWarnings("deprecation")

    @Override
    public void onOrientationChange(int newOrientation) {
        super.onOrientationChange(newOrientation);
        LinearLayout.LayoutParams timeLayoutParams = (LinearLayout.LayoutParams) videoTime.getLayoutParams();
        CoordinatorLayout.LayoutParams cclp = (CoordinatorLayout.LayoutParams) quizCommentsButton.getLayoutParams();
        if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the comments button moves from the start edge to the end edge; portrait
            // reverses this.
            cclp.gravity &= ~Gravity.START;
            cclp.gravity |= Gravity.END;

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point displaySize = new Point();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                display.getSize(displaySize);
            } else {
                displaySize.set(display.getWidth(), display.getHeight());
            }
            // The shorter display side is the landscape height the video can use before
            // subtracting the other controls.
            int maxHeight = Math.min(displaySize.x, displaySize.y);

            if (!getApp().getActivity().isPortraitOnly()) {
                videoTitle.setVisibility(View.GONE);

                // measure(0, 0) measures with an unspecified spec so the measured heights can be
                // read before layout; the details are measured again after the margins change.
                videoDetails.measure(0, 0);
                timeLayoutParams.gravity = Gravity.END;
                // Centres the time label against the play button and cancels its extra height with
                // a negative bottom margin; e.g. button 48 px and label 20 px give topMargin 14
                // and bottomMargin -34.
                timeLayoutParams.topMargin = (playButton.getMeasuredHeight() - videoTime.getMeasuredHeight()) / 2;
                timeLayoutParams.bottomMargin = -timeLayoutParams.topMargin - videoTime.getMeasuredHeight();
                videoDetails.measure(0, 0);
                seekBar.measure(0, 0);

                Fragment parent = getParentFragment();
                int headerOffset;
                // Inside a pager the parent's header offset applies rather than this fragment's
                // own.
                if (parent instanceof PagerFragment) {
                    headerOffset = ((PagerFragment) parent).getHeaderOffset();
                } else {
                    headerOffset = getHeaderOffset();
                }

                // Subtracts the toolbar, header, seek bar and details heights so the video plus
                // its controls fit in one screen height.
                maxHeight -= getApp().getActivity().getToolbarHeight() + headerOffset +
                        seekBar.getMeasuredHeight() +
                        videoDetails.getMeasuredHeight();
            } else {
                quizCommentsButton.setVisibility(View.GONE);
                setHeaderShift(0);
            }
            videoContainer.setMaximumHeight(maxHeight);
        } else {
            cclp.gravity |= Gravity.START;
            cclp.gravity &= ~Gravity.END;

            timeLayoutParams.gravity = Gravity.START;
            timeLayoutParams.topMargin = 0;
            timeLayoutParams.bottomMargin = 0;
            // Portrait resets the maximum height to 0 and restores the label margins and gravity.
            videoContainer.setMaximumHeight(0);
            if (!getApp().getActivity().isPortraitOnly()) {
                videoTitle.setVisibility(View.VISIBLE);
                videoTime.setVisibility(View.VISIBLE);
            } else {
                setHeaderShift(getHeaderOffset());
            }
            quizCommentsButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onBackPressed() {
        // While the maximize button's landscape lock is active, Back only leaves that lock and is
        // consumed.
        if (getApp().getActivity().isLandscapeLocked()) {
            getApp().getActivity().setIsLandscapeLocked(false);
            return true;
        }
        return super.onBackPressed();
    }

    private class YoutubeListener implements YouTubePlayer.PlaybackEventListener,
            YouTubePlayer.PlayerStateChangeListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

        @Override
        public void onPlaying() {
            Log.i("Youtube", "onPlaying");
            // Ignored during an ad, so the timer and CHROMELESS style only apply to the lesson
            // video itself.
            if (!isPlayingAd && player != null) {
                isPlaybackStarted = true;
                isPlaying = true;
                player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
                toggleTimer(true);
            }
        }

        @Override
        public void onPaused() {
            toggleTimer(false);
            Log.i("Youtube", "onPaused");
        }

        @Override
        public void onStopped() {
            toggleTimer(false);
            Log.i("Youtube", "onStopped");
        }

        @Override
        public void onBuffering(boolean isBuffering) {
            // Buffering counts as not playing, and before playback has started nothing counts as
            // playing.
            isPlaying = isPlaybackStarted && !isBuffering;
            Log.i("Youtube", "onBuffering");
        }

        @Override
        public void onSeekTo(int i) {
            Log.i("Youtube", "onSeekTo");
        }

        @Override
        public void onLoading() {
            Log.i("Youtube", "onLoading");
        }

        @Override
        public void onLoaded(String s) {
            Log.i("Youtube", "onLoaded");
            // The overlay and its play icon are shown once the cued video is ready, inviting the
            // first tap.
            videoOverlay.setVisibility(View.VISIBLE);
            videoOverlayPlay.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdStarted() {
            Log.i("Youtube", "onAdStarted");
            isPlayingAd = true;
        }

        @Override
        public void onVideoStarted() {
            Log.i("Youtube", "onVideoStarted");
            isPlayingAd = false;
        }

        @Override
        public void onVideoEnded() {
            Log.i("Youtube", "onVideoEnded");
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason errorReason) {
            Log.i("Youtube", "onError");
        }

        @Override
        public void onClick(View v) {
            // One listener serves every control here; the play icon and play button both toggle
            // playback.
            switch (v.getId()) {
                case R.id.video_container:
                case R.id.video_play_icon:
                case R.id.video_play_button:
                    playPause();
                    break;
                case R.id.video_skip_button:
                    skipVideo();
                    break;
                case R.id.video_maximize_button:
                    getApp().getActivity().setIsLandscapeLocked(true);
                    break;
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek, since the timer loop also sets progress; progress is
            // offset by startMillis to get a video position.
            if (fromUser && player != null) {
                player.seekToMillis(startMillis + progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Returns the layout that the base class shifts when the header moves.
     */
    @Override
    protected View getShiftView() {
        return videoLayout;
    }

    @Override
    protected int getCommentType() {
        return LessonCommentFragment.TYPE_VIDEO;
    }
}
