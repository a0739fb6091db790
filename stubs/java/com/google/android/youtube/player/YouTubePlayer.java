// Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubePlayer: the player
// and its listener types (no player is ever created here, see YouTubePlayerSupportFragment).
package com.google.android.youtube.player;

public interface YouTubePlayer {
    void release();

    void loadVideo(String videoId);

    void pause();

    void seekToMillis(int milliseconds);

    int getCurrentTimeMillis();

    void setPlaybackEventListener(PlaybackEventListener listener);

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
}
