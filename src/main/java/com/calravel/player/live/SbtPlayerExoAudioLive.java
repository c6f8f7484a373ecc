/*
 * Plays a live audio stream: a LiveStreamReader buffers the stream, and a new ExoPlayer is built
 * over an InputStream from that reader when the reader connects, when playback resumes or seeks,
 * and after the player runs out of data. Reader events arrive as Messages on a main-looper Handler
 * and drive player creation, teardown and error reporting. Position, duration and buffer figures
 * all come from the reader's PositionCalculator, so a seek only moves the distance to live and
 * rebuilds the player. The exoPlayer field is shared by the reader callbacks, the player listener
 * and the base-class play, pause and stop hooks.
 */
package com.calravel.player.live;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SimpleExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import com.calravel.commons.android.app.BaseApp;
import com.calravel.commons.android.util.Logs;
import com.calravel.player.Config;
import com.calravel.player.SbtMediaItem;
import com.calravel.player.base.SbtPlayerBase;
import com.calravel.player.stream.icy.IcyReader;

import java.io.InputStream;
import java.util.Objects;

/*
 * Live audio player: the stream is read by a LiveStreamReader and fed to a fresh exo player
 * every time playback starts or seeks. Positions are tracked by the reader's PositionCalculator.
 *
 * WARNING: this is a non thread safe class
 */
public class SbtPlayerExoAudioLive extends SbtPlayerBase {

    private static final String LOG_TAG = "SbtPlayerExoAudioLive";
    private final String TAG = Logs.tag(LOG_TAG, this, true);
    /**
     * When true, a reader connection error releases the player, or stops everything if paused; the
     * same flag is also handed to the reader.
     */
    private final boolean resetOnAttemptFail;

    private final PositionCalculator positionCalculator;
    private final ExoPlayerListener exoPlayerListener;
    private final Context context;

    final LiveStreamReader streamReader;
    ExoPlayer exoPlayer;
    //cache last error during reader connection, it will be used to determine if a error is expecting
    long lastTimeOfReaderError = 0;
    final Handler handler;
    final Config config;

    public SbtPlayerExoAudioLive(boolean resetOnAttemptFail) {
        this.resetOnAttemptFail = resetOnAttemptFail;
        this.context = Objects.requireNonNull(BaseApp.getInstance());
        this.config = new Config.Builder().build();
        // Reader messages are delivered on the main looper, so handleReaderMessage and any player
        // it builds run on the main thread.
        this.handler = new Handler(Looper.getMainLooper(), this::handleReaderMessage);
        this.streamReader = new LiveStreamReader(config, handler, resetOnAttemptFail);
        this.positionCalculator = streamReader.getPositionCalculator();
        this.exoPlayerListener = new ExoPlayerListener();
    }

    @Override
    public void seekTo(long position) {
        seekInternal(position);
    }

    @Override
    public long getPosition() {
        return positionCalculator.getPosition();
    }

    @Override
    public long getDuration() {
        return positionCalculator.getApproximatedBufferSizeMs();
    }

    @Override
    public int getLoadingPercentage() {
        return positionCalculator.getBufferPercentage();
    }

    @Override
    public long getBufferDuration() {
        return positionCalculator.getBufferDuration();
    }

    @Override
    public long getTimeToLive() {
        // Buffered duration minus current position; for example, 60000 ms buffered at position
        // 45000 leaves 15000 ms.
        return getBufferDuration() - getPosition();
    }

    @Override
    public void setIcyMetaDataListener(IcyReader.OnMetadataListener listener) {
        streamReader.setIcyMetadataListener(listener);
    }

    @Override
    protected void onItemPrepared(int index, SbtMediaItem mediaItem, boolean playWhenReady) {
        // Only the reader is started here; the player is created later, when the reader posts
        // message 2.
        streamReader.listenTo(mediaItem);
    }

    @Override
    protected void doPause() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }
        // The player object is kept but stops playing, while the reader switches to pause mode.
        streamReader.enterPauseMode();
        reportReadyAndPaused();
    }

    @Override
    protected void doPlay() {
        // Resuming rebuilds the player at the stored position through seekInternal, which starts a
        // player only when isPlaying() is true.
        seekInternal(positionCalculator.getPosition());
        streamReader.exitPauseMode();
    }

    @Override
    protected void doStop() {
        releaseExoPlayer();
        streamReader.stop();
        // Clearing the handler drops queued reader messages and any pending restart posted on
        // STATE_ENDED, so no player is recreated after stop.
        handler.removeCallbacksAndMessages(null);
    }

    private boolean handleReaderMessage(Message message) {
        // Code 2 starts a player from the start of the buffer, code 3 stamps the error time used
        // by isWaitingConnectionRetry, code 4 stops and reports, and code 5 stops only when
        // paused; returning true marks every message as handled.
        switch (message.what) {
            case 2: // reader connected
                startPlayer(false);
                break;
            case 3: // reader connection error
                this.lastTimeOfReaderError = System.currentTimeMillis();
                if (resetOnAttemptFail) {
                    if (isPaused()) {
                        stop();
                    } else {
                        releaseExoPlayer();
                    }
                }
                break;
            case 4: // fatal reader error
                stop();
                reportError(message.obj);
                break;
            case 5: // connection retry took too long
                if (isPaused()) {
                    stop();
                }
                break;
            default:
                // we should never try to handle other reader events
                break;
        }
        return true;
    }

    void startPlayer(boolean atLive) {
        // The previous player is released first, so only one ExoPlayer reads the reader's stream
        // at a time.
        releaseExoPlayer();
        //TODO check to add more customization with builder
        this.exoPlayer = new SimpleExoPlayer.Builder(context)
                .setLoadControl(config.exoPlayerLoadControl.get()).build();

        InputStream inputStream;
        // atLive is true for seeks and for restarts after the stream ended, and reads from the
        // calculator's distance to live; the first connection passes false and reads from the
        // start of the buffer.
        if (atLive) {
            inputStream = streamReader.getInputStream(streamReader.getPositionCalculator().getDistanceToLive());
        } else {
            inputStream = streamReader.getInputStreamFromBeginning();
        }
        final InputStream stream = inputStream;

        // Every DataSource made by this factory wraps the same stream; the bytes come from the
        // reader, not from the MediaItem's URI.
        DataSource.Factory dataSourceFactory = () -> new InputStreamDataSource(stream);
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Utils.FAKE_URI));
        exoPlayer.setMediaSource(mediaSource);
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(isPlayWhenReady());
        exoPlayer.addListener(exoPlayerListener);
        streamReader.getPositionCalculator().onPlayerStart();

        Log.d("TRACK_PLAYER_START", "player created and launched");
    }

    private void releaseExoPlayer() {
        if (exoPlayer == null) {
            return;
        }
        // The listener reads the exoPlayer field, which is nulled below, so it is detached before
        // stop and release can fire callbacks.
        exoPlayer.removeListener(exoPlayerListener);
        exoPlayer.stop();
        exoPlayer.release();
        exoPlayer = null;
    }

    private void seekInternal(long targetPosition) {
        // The new offset is stored before the rebuild so startPlayer(true) opens the stream there;
        // when not playing, the player stays released and doPlay reuses this offset.
        positionCalculator.updateDistanceToLive(targetPosition);

        releaseExoPlayer();
        if (isPlaying()) {
            startPlayer(true);
        }
    }

    boolean isWaitingConnectionRetry() {
        // With, say, a 3000 ms retry wait and a 2000 ms minimum distance, errors within 5000 ms of
        // the last reader error count as expected; while lastTimeOfReaderError is still 0 this is
        // false.
        return (System.currentTimeMillis() - lastTimeOfReaderError) <= (config.timeToWaitBeforeConnectionRetry + config.minDistanceToLive);
    }

    class ExoPlayerListener implements Player.Listener {

        private static final String L_TAG = "ExoPlayerListener";

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            onExoPlayerStateUpdate(exoPlayer.getPlayWhenReady(), playbackState);
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            onExoPlayerStateUpdate(playWhenReady, exoPlayer.getPlaybackState());
        }

        private void onExoPlayerStateUpdate(boolean playWhenReady, int playbackState) {
            if (playbackState == Player.STATE_READY && playWhenReady) {
                reportReadyAndPlaying();
            } else if (playbackState == Player.STATE_ENDED) {
                // STATE_ENDED means the player has consumed the stream it was given; while the
                // reader still runs, a new player is started 2500 ms later at the live position.
                if (streamReader.isRunning()) {
                    // the reader is still running, restart the player at the live position
                    handler.postDelayed(() -> startPlayer(true), 2500);
                }
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // Playback errors inside the reconnection window are only logged; any other error is
            // reported to the base player.
            if (isWaitingConnectionRetry()) {
                //ignoring, expecting errors
                Log.i(TAG, "acceptable playback error happen during reconnection", error);
            } else {
                reportError(error);
            }
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
        }
    }

}
