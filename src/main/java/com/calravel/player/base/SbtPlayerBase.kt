/*
 * Base for players that keeps a play or pause state itself and leaves the media work to
 * subclasses. Callers begin with prepare, which records whether playback should start and hands
 * the chosen item to onItemPrepared. After that, play, pause and stop set the state before calling
 * their hook. Subclasses report readiness and errors through the protected report methods, which
 * do nothing while no listener is set.
 */
package com.calravel.player.base

import com.calravel.player.SbtMediaItem
import com.calravel.player.stream.icy.IcyReader

abstract class SbtPlayerBase {

    interface Listener {
        fun onReadyAndPlaying()
        fun onReadyAndPaused()
        fun onError(error: Any?)
    }

    var listener: Listener? = null
    private var state = 0 // 1 playing, 2 paused
    val isPlaying get() = state == 1
    /**
     * Reads false while paused or stopped, because it only mirrors isPlaying.
     */
    val isPlayWhenReady get() = isPlaying
    val isPaused get() = state == 2

    fun prepare(items: List<SbtMediaItem>, index: Int, playWhenReady: Boolean) {
        state = if (playWhenReady) 1 else 0
        // An out-of-range index throws here, after the state has already changed.
        onItemPrepared(index, items[index], playWhenReady)
    }

    fun play() { state = 1; doPlay() }
    fun pause() { state = 2; doPause() }
    fun stop() { state = 0; doStop() }
    protected fun reportReadyAndPlaying() { listener?.onReadyAndPlaying() }
    protected fun reportReadyAndPaused() { listener?.onReadyAndPaused() }
    protected fun reportError(error: Any?) { listener?.onError(error) }

    abstract fun seekTo(position: Long)
    abstract val position: Long
    abstract val duration: Long
    abstract val loadingPercentage: Int
    abstract val bufferDuration: Long
    abstract val timeToLive: Long
    abstract fun setIcyMetaDataListener(listener: IcyReader.OnMetadataListener)
    protected abstract fun onItemPrepared(index: Int, mediaItem: SbtMediaItem, playWhenReady: Boolean)
    protected abstract fun doPause()
    protected abstract fun doPlay()
    protected abstract fun doStop()
}
