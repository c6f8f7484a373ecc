package com.calravel.player.base

import com.calravel.player.SbtMediaItem
import com.calravel.player.stream.icy.IcyReader

/** Keeps the play state and reports to one listener. */
abstract class SbtPlayerBase {

    interface Listener {
        fun onReadyAndPlaying()
        fun onReadyAndPaused()
        fun onError(error: Any?)
    }

    var listener: Listener? = null
    var isPlaying = false
        private set
    var isPaused = false
        private set
    val isPlayWhenReady get() = isPlaying

    fun prepare(items: List<SbtMediaItem>, index: Int, playWhenReady: Boolean) {
        setState(playWhenReady, false)
        onItemPrepared(index, items[index], playWhenReady)
    }

    fun play() = setState(true, false).also { doPlay() }
    fun pause() = setState(false, true).also { doPause() }
    fun stop() = setState(false, false).also { doStop() }
    protected fun reportReadyAndPlaying() = listener?.onReadyAndPlaying()
    protected fun reportReadyAndPaused() = listener?.onReadyAndPaused()
    protected fun reportError(error: Any?) = listener?.onError(error)

    private fun setState(playing: Boolean, paused: Boolean) {
        isPlaying = playing
        isPaused = paused
    }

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
