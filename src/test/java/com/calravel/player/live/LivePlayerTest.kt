/*
 * Runs the live player under Robolectric against a local HTTP server that sends ICY-framed audio.
 * The class is itself the player listener and records events, errors and stream titles in one
 * thread-safe list, which the assertions read. waitFor advances the main looper in 10 ms steps, so
 * handler messages and posted callbacks are delivered while the reader and player threads keep
 * working.
 */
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
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import java.net.*
import java.time.Duration.ofMillis
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class LivePlayerTest : SbtPlayerBase.Listener {

    private val heard = CopyOnWriteArrayList<Any?>()
    override fun onReadyAndPlaying() { heard += "playing" }
    override fun onReadyAndPaused() { heard += "paused" }
    override fun onError(error: Any?) { heard += error }

    // at 1 byte/ms: blocks of 100 bytes and a title, each after delay ms
    private fun serve(blocks: Int, delay: Long) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).run {
        createContext("/") {
            it.responseHeaders.add("icy-br", "8")
            it.responseHeaders.add("icy-metaint", "100")
            it.sendResponseHeaders(200, 0)
            it.responseBody.use { out ->
                repeat(blocks) { Thread.sleep(delay); out.write(ByteArray(100) + "\u0002StreamTitle='Song';".toByteArray() + ByteArray(13)); out.flush() }
            }
        }
        // Port 0 lets the system pick a free port, and the expression below yields the server's
        // base URL.
        start()
        "http://127.0.0.1:${address.port}"
    }

    /**
     * The default condition never holds, so waitFor with only a time just pumps the looper for
     * that long.
     */
    private fun waitFor(ms: Long = 30_000, condition: () -> Boolean = { false }): Boolean {
        repeat(ms.toInt() / 10) { if (condition()) return true; Shadows.shadowOf(getMainLooper()).idleFor(ofMillis(10)); Thread.sleep(10) }
        return condition()
    }

    private fun start(url: String) = SbtPlayerExoAudioLive(true).apply {
        listener = this@LivePlayerTest
        setIcyMetaDataListener { heard += it }
        prepare(listOf(SbtMediaItem(url)), 0, true)
    }

    @Test
    fun playsPausesSeeksRetriesAndStops() {
        val player = start(serve(150, 20))
        val calculator = player.streamReader.positionCalculator
        // At 1 byte/ms, a buffer of more than 500 ms means more than 500 audio bytes have arrived.
        assertTrue(waitFor { heard.containsAll(listOf("playing", "Song")) && player.bufferDuration > 500 })
        player.pause()
        val position = player.position
        val timeToLive = player.timeToLive
        // While paused, the distance to live must grow by over 300 ms while the reported position
        // stays fixed.
        assertTrue(waitFor { player.timeToLive > timeToLive + 300 && player.position == position })
        player.play()
        // The whole 15000-byte stream fits the buffer, so start stays 0 and a position in ms
        // equals the byte offset.
        assertEquals(position, calculator.streamStart)
        player.seekTo(100)
        assertEquals(100, calculator.streamStart)
        // The server's 150 blocks at 20 ms each end after about 3 s, and then the buffer must
        // report empty.
        assertTrue(waitFor { player.exoPlayer == null && player.bufferDuration == 0L })
        assertTrue(waitFor { heard.count { it == "playing" } == 3 })
        // Feeds an error straight into the player's inner listener, as the stub player does when a
        // read fails.
        player.ExoPlayerListener().onPlayerError(PlaybackException("lost", null))
        player.stop()
        // Gives stop 3 s of looper time to end the reader thread and drop the player.
        waitFor(3000)
        assertFalse(player.exoPlayer != null || player.streamReader.isRunning)
        // Stream titles are filtered out, so this also shows the injected error never reached
        // onError.
        assertEquals(listOf("playing", "paused", "playing", "playing"), heard.filter { it != "Song" })
        // URL() throws MalformedURLException before any connection, and the reader treats it as
        // fatal.
        val fatal = start("no address")
        assertTrue(waitFor { !fatal.streamReader.isRunning && heard.last() is MalformedURLException })
    }

    @Test
    fun playerActivityFillsTheCircleUntilPlaying() {
        // Blocks one second apart make data arrive slowly while the circle is observed.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(serve(20, 1000)))
        val content = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get().findViewById<ViewGroup>(android.R.id.content)
        val circle = content!!.getChildAt(0) as HoloCircularProgressBar
        assertTrue(waitFor { circle.getProgress() > 0 })
        waitFor(5000)
        assertTrue(circle.getProgress() < 1)
    }
}
