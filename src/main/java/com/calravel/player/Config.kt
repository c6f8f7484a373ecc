/*
 * Holds fixed player settings: a factory for the default load control, the retry wait and live
 * distance in ms, a 4 MiB buffer (4 shl 20 = 4194304 bytes), and a fallback bitrate.
 */
package com.calravel.player

import androidx.media3.exoplayer.DefaultLoadControl
import java.util.function.Supplier

class SbtMediaItem(val url: String)

class Config {
    @JvmField val exoPlayerLoadControl = Supplier { DefaultLoadControl() }
    @JvmField val timeToWaitBeforeConnectionRetry = 3000L
    @JvmField val minDistanceToLive = 5000L
    val bufferSize = 4 shl 20 // bytes
    val defaultBitRate = 128 // kbit/s

    class Builder { fun build() = Config() }
}
