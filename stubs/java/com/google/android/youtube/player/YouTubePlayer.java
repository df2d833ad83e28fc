// Stand-in for the YouTube player API (not served here): the stand-in fragment never initialises a player, so nothing here is ever called.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    void release();

    boolean isPlaying();

    void play();

    void pause();

    void cueVideo(String videoId, int timeMillis);

    void seekToMillis(int millis);

    int getCurrentTimeMillis();

    void setPlayerStyle(PlayerStyle style);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setPlaybackEventListener(PlaybackEventListener listener);

    enum PlayerStyle {
        MINIMAL,
        CHROMELESS
    }

    /**
     * This enum has no constants in the stub, unlike the YouTube player API, so no error reason
     * can ever be passed to onError.
     */
    enum ErrorReason {
    }

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }
}
