// Stand-in for media3's Player, PlaybackException and MediaItem.
package androidx.media3.common

interface Player {
    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {}
        fun onPlayerError(error: PlaybackException) {}
        fun onIsLoadingChanged(isLoading: Boolean) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}

class PlaybackException(message: String?, cause: Throwable?) : Exception(message, cause)

class MediaItem {
    companion object {
        /**
         * Drops the URI, unlike media3, whose item keeps it.
         */
        @JvmStatic fun fromUri(uri: String) = MediaItem()
    }
}
