/*
 * Plays the live URL from the launching intent and shows a circular view while it waits. onStart
 * sets this fragment as the player's listener, prepares playback and subscribes a 200 ms ticker on
 * the main thread. onStop disposes the ticker and stops the player. The ticker also ends as soon
 * as the player reports playing or an error, so paused reports leave it running.
 */
package com.calravel.pma.feature.player.view

import android.app.Fragment
import android.os.Bundle
import android.view.*
import com.calravel.player.SbtMediaItem
import com.calravel.player.base.SbtPlayerBase
import com.calravel.player.live.SbtPlayerExoAudioLive
import de.passsy.holocircularprogressbar.HoloCircularProgressBar
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class PlayerControlFragment : Fragment(), SbtPlayerBase.Listener {

    internal class Expanded(val holoCircularBufferProgress: HoloCircularProgressBar)

    internal lateinit var expanded: Expanded
    private val player = SbtPlayerExoAudioLive(true)
    private lateinit var bufferProgress: Disposable

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        HoloCircularProgressBar(activity).also { expanded = Expanded(it) }

    override fun onStart() {
        super.onStart()
        player.listener = this
        // An intent with no data throws here through the !! operator.
        player.prepare(listOf(SbtMediaItem(activity.intent.dataString!!)), 0, true)
        // take(21) caps the ticker at 21 ticks, about 4.2 s at 200 ms each.
        bufferProgress = Observable.interval(200, TimeUnit.MILLISECONDS, Schedulers.from(activity.mainExecutor))
            .take(21).subscribe(BufferProgressConsumer(AtomicInteger(), 5, 100, this))
    }

    override fun onStop() {
        bufferProgress.dispose()
        player.stop()
        super.onStop()
    }

    /**
     * Disposing again after the ticker has already ended does no harm in RxJava.
     */
    override fun onReadyAndPlaying() = bufferProgress.dispose()
    override fun onReadyAndPaused() {}
    override fun onError(error: Any?) = bufferProgress.dispose()
}
