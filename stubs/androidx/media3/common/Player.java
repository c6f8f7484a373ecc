// Stand-in for media3's Player: its states and its listener.
package androidx.media3.common;

public interface Player {
    int STATE_IDLE = 1, STATE_READY = 3, STATE_ENDED = 4;

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}
        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}
        default void onPlayerError(PlaybackException error) {}
        default void onIsLoadingChanged(boolean isLoading) {}
    }
}
