package com.calravel.player.live

import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.ViewGroup
import androidx.media3.common.PlaybackException
import com.calravel.player.SbtMediaItem
import com.calravel.player.base.SbtPlayerBase
import com.calravel.pma.PlayerActivity
import com.sun.net.httpserver.HttpServer
import de.passsy.holocircularprogressbar.HoloCircularProgressBar
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.*
import java.time.Duration.ofMillis
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class LivePlayerTest : SbtPlayerBase.Listener {

    private val heard = CopyOnWriteArrayList<Any?>()
    override fun onReadyAndPlaying() { heard += "playing" }
    override fun onReadyAndPaused() { heard += "paused" }
    override fun onError(error: Any?) { heard += error }

    /** On 127.0.0.1 at 1 byte/ms: [blocks] of 100 bytes and a title, each after [delay] ms; /404 is missing. */
    private fun serve(blocks: Int, delay: Long) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).run {
        createContext("/") {
            it.responseHeaders.add("icy-br", "8")
            it.responseHeaders.add("icy-metaint", "100")
            it.sendResponseHeaders(if (it.requestURI.path == "/404") 404 else 200, 0)
            it.responseBody.use { out ->
                repeat(blocks) { Thread.sleep(delay); out.write(ByteArray(100) + "\u0002StreamTitle='Song';".toByteArray() + ByteArray(13)); out.flush() }
            }
        }
        executor = Executors.newCachedThreadPool()
        start()
        "http://127.0.0.1:${address.port}"
    }

    /** Runs the main looper until [condition] holds, or for [ms]. */
    private fun waitFor(ms: Long = 30_000, condition: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!condition() && System.currentTimeMillis() < end) shadowOf(getMainLooper()).idleFor(ofMillis(10)).also { Thread.sleep(10) }
        return condition()
    }

    private fun start(resetOnAttemptFail: Boolean, url: String) = SbtPlayerExoAudioLive(resetOnAttemptFail).apply {
        listener = this@LivePlayerTest
        setIcyMetaDataListener { heard += it }
        prepare(listOf(SbtMediaItem(url)), 0, true)
    }

    @Test
    fun playsPausesSeeksAndStops() {
        val player = start(true, serve(1000, 20))
        val calculator = player.streamReader.positionCalculator
        assertTrue(waitFor { heard.containsAll(listOf("playing", "Song")) && player.bufferDuration > 500 })
        player.pause()
        val position = player.position
        val timeToLive = player.timeToLive
        assertTrue(waitFor { player.timeToLive > timeToLive + 300 && player.position == position })
        player.play()
        assertEquals(position, calculator.streamStart)
        player.seekTo(100)
        assertEquals(100, calculator.streamStart)
        assertTrue(waitFor { heard.count { it == "playing" } == 2 })
        player.stop()
        waitFor(3000)
        assertEquals(listOf("playing", "paused", "playing"), heard.filter { it != "Song" })
        assertFalse(player.exoPlayer != null || player.streamReader.isRunning)
        assertEquals(4L shl 20, player.duration)
    }

    @Test
    fun handlesReaderErrors() {
        val player = start(true, serve(10, 20))
        assertTrue(waitFor { player.exoPlayer == null && player.bufferDuration == 0L }) // 3: connection lost
        assertTrue(waitFor { heard.count { it == "playing" } == 2 }) // 2: connected again
        val error = PlaybackException("lost", null)
        player.ExoPlayerListener().onPlayerError(error) // within the retry window: only logged
        player.pause()
        assertTrue(waitFor { !player.streamReader.isRunning }) // paused, a failed attempt stops
        player.lastTimeOfReaderError = 0
        player.ExoPlayerListener().onPlayerError(error)
        assertEquals(listOf("playing", "playing", "paused", error), heard.filter { it != "Song" })

        val waiting = start(false, "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        waiting.pause()
        assertFalse(waitFor(8000) { !waiting.streamReader.isRunning }) // 3 only
        assertTrue(waitFor { !waiting.streamReader.isRunning }) // 5: retrying too long

        val fatal = start(true, serve(0, 0) + "/404")
        assertTrue(waitFor { heard.last() is IllegalStateException && !fatal.streamReader.isRunning }) // 4
    }

    @Test
    fun playerActivityFillsTheCircleUntilPlaying() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(serve(20, 1000)))
        val content = buildActivity(PlayerActivity::class.java, intent).setup().get().findViewById<ViewGroup>(android.R.id.content)
        val circle = content!!.getChildAt(0) as HoloCircularProgressBar
        assertTrue(waitFor { circle.progress > 0 })
        val connecting = circle.progress
        waitFor(2000)
        val playing = circle.progress
        waitFor(1000)
        assertTrue(playing > connecting && playing < 1 && playing == circle.progress)
    }
}
