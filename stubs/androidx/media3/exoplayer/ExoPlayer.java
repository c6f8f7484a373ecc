// Stand-in for media3's ExoPlayer: renders nothing; reads its source on its own thread and tells
// its listeners on the main looper.
package androidx.media3.exoplayer;

import android.os.*;

import androidx.media3.common.*;
import androidx.media3.datasource.*;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.util.*;

public class ExoPlayer implements Player {
    private final List<Listener> listeners = new ArrayList<>();
    private ProgressiveMediaSource mediaSource;
    private Thread thread;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;

    public void setMediaSource(ProgressiveMediaSource mediaSource) { this.mediaSource = mediaSource; }
    public boolean getPlayWhenReady() { return playWhenReady; }
    public int getPlaybackState() { return playbackState; }
    public void addListener(Listener listener) { listeners.add(listener); }
    public void removeListener(Listener listener) { listeners.remove(listener); }
    public void stop() { thread.interrupt(); }
    public void release() { listeners.clear(); }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        for (Listener listener : listeners) listener.onPlayWhenReadyChanged(playWhenReady, 1);
    }

    public void prepare() {
        DataSource dataSource = mediaSource.dataSourceFactory.createDataSource();
        thread = new Thread(() -> {
            try {
                dataSource.open(new DataSpec());
                byte[] buffer = new byte[4096];
                int read = dataSource.read(buffer, 0, 4096);
                if (read != -1) tell(STATE_READY, null);
                while (read != -1) read = dataSource.read(buffer, 0, 4096);
                tell(STATE_ENDED, null);
            } catch (Exception e) {
                tell(STATE_IDLE, new PlaybackException(e.getMessage(), e));
            }
        });
        thread.start();
    }

    private void tell(int state, PlaybackException error) {
        new Handler(Looper.getMainLooper()).post(() -> {
            playbackState = state;
            for (Listener listener : new ArrayList<>(listeners)) {
                if (error == null) listener.onPlaybackStateChanged(state);
                else listener.onPlayerError(error);
            }
        });
    }
}
