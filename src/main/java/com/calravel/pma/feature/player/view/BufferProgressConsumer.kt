package com.calravel.pma.feature.player.view

import io.reactivex.rxjava3.functions.Consumer
import java.util.concurrent.atomic.AtomicInteger

/**
 * RxJava Consumer for updating buffer progress on a circular progress view.
 * Increments progress on every emitted value.
 *
 * @param progress Atomic integer tracking current progress.
 * @param step Amount to increment progress per emission.
 * @param count Divisor used to normalize the progress value.
 * @param fragment Reference to PlayerControlFragment for accessing UI.
 */
internal class BufferProgressConsumer(
    private val progress: AtomicInteger,
    private val step: Int,
    private val count: Int,
    private val fragment: PlayerControlFragment
) : Consumer<Long> {

    /**
     * Called for each emitted value. Updates the circular progress view.
     */
    override fun accept(time: Long) {
        // getAndAdd returns the value before adding, so the first emission shows 0; with step 5
        // and count 100, emissions yield 0, 0.05, 0.10. Float division avoids integer truncation.
        val progressLevel = progress.getAndAdd(step) / count.toFloat()
        // The emitted time is ignored; progress depends only on how many values arrived.
        fragment.expanded.holoCircularBufferProgress.setProgress(progressLevel)
    }
}
