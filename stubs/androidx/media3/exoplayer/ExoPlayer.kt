// Stand-in for media3's players: they render nothing and only read their source.
package androidx.media3.exoplayer

import android.content.Context
import android.os.*
import androidx.media3.common.*
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import kotlin.concurrent.thread

class DefaultLoadControl

class SimpleExoPlayer : ExoPlayer() {
    class Builder(context: Context) {
        fun setLoadControl(loadControl: DefaultLoadControl) = this
        fun build() = SimpleExoPlayer()
    }
}

open class ExoPlayer : Player {
    private val listeners = mutableListOf<Player.Listener>()
    lateinit var mediaSource: ProgressiveMediaSource
    private lateinit var reader: Thread
    var playbackState = Player.STATE_IDLE
    var playWhenReady = false

    fun addListener(listener: Player.Listener) { listeners += listener }
    fun removeListener(listener: Player.Listener) { listeners -= listener }
    /**
     * Only interrupts the reader thread and leaves playbackState alone, unlike media3, whose stop
     * moves the player to idle.
     */
    fun stop() = reader.interrupt()
    fun release() = listeners.clear()

    /**
     * Reads the source on its own thread and renders nothing. It reports ready after the first
     * read, ended at end of stream, and an error otherwise.
     */
    fun prepare() {
        val dataSource = mediaSource.dataSourceFactory.createDataSource()
        reader = thread {
            val error = runCatching {
                val buffer = ByteArray(4096)
                if (dataSource.read(buffer, 0, 4096) != -1) tell(Player.STATE_READY)
                while (dataSource.read(buffer, 0, 4096) != -1) continue
            }.exceptionOrNull()
            tell(if (error == null) Player.STATE_ENDED else Player.STATE_IDLE, error?.let { PlaybackException(it.message, it) })
        }
    }

    private fun tell(state: Int, error: PlaybackException? = null) = Handler(Looper.getMainLooper()).post {
        playbackState = state
        for (listener in listeners.toList()) if (error == null) listener.onPlaybackStateChanged(state) else listener.onPlayerError(error)
    }
}
