// Stand-in for the YouTube player's YouTubeInitializationResult (not served here): the only answer is SERVICE_MISSING.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SERVICE_MISSING
}
