/*
 * Downloads a live HTTP stream on one background thread into a fixed ring buffer and serves it as
 * blocking InputStreams. The writer loop reconnects after each failure and sends the empty
 * messages listed above through the handler. start and end are absolute byte counts kept in the
 * PositionCalculator, so end % size is the next write slot and the window never exceeds size
 * bytes. Every change goes through update, which holds lock and wakes readers waiting in
 * BufferStream.read, and stop uses the same path.
 */
package com.calravel.player.live

import android.os.Handler
import com.calravel.player.Config
import com.calravel.player.SbtMediaItem
import com.calravel.player.stream.icy.IcyReader
import java.io.*
import java.net.*

// tells 2 connected, 3 failed or lost, 4 fatal (obj), 5 retrying too long
class LiveStreamReader(private val config: Config, private val handler: Handler, private val resetOnAttemptFail: Boolean) {

    private val buffer = ByteArray(config.bufferSize)
    val positionCalculator = PositionCalculator(buffer.size.toLong(), config.defaultBitRate)
    private val lock = Object()
    @Volatile var isRunning = false
        private set
    var icyMetadataListener: IcyReader.OnMetadataListener? = null

    fun enterPauseMode() { positionCalculator.pauseMode = true }
    fun exitPauseMode() { positionCalculator.pauseMode = false }
    fun stop() = update { isRunning = false }
    // With the default 128 kbit/s, 5000 ms is 5000*128/8 = 80000 bytes back from end, and
    // BufferStream clamps that to start.
    fun getInputStream(distanceToLive: Long): InputStream = BufferStream(positionCalculator.run { end - toBytes(distanceToLive) })
    fun getInputStreamFromBeginning(): InputStream = BufferStream(0)

    fun listenTo(item: SbtMediaItem) {
        // Set before the thread starts, so the loop condition holds on its first check.
        isRunning = true
        Thread { read(item.url) }.start()
    }

    // Only IOException is retried. A malformed URL, an HTTP error status or an interrupted sleep
    // escapes to the outer catch and is fatal.
    private fun read(url: String) = try {
        var failingSince = 0L
        val address = URL(url)
        while (isRunning) {
            val connection = address.openConnection() as HttpURLConnection
            try {
                connection.setRequestProperty("Icy-MetaData", "1")
                // IllegalStateException is not an IOException, so a status of 400 or more skips
                // the retry.
                if (connection.responseCode >= 400) throw IllegalStateException("HTTP ${connection.responseCode}")
                positionCalculator.bitRate = connection.getHeaderFieldInt("icy-br", config.defaultBitRate)
                // Without an icy-metaint header the interval is 0, and IcyReader passes all bytes
                // through.
                val input = IcyReader(connection.inputStream, connection.getHeaderFieldInt("icy-metaint", 0), icyMetadataListener)
                // Clears the failure clock, including the Long.MAX_VALUE mark, so a later outage
                // can send code 5 again.
                failingSince = 0
                handler.sendEmptyMessage(2)
                val chunk = ByteArray(4096)
                var read = 0
                while (isRunning && input.read(chunk).also { read = it } > 0) update {
                    positionCalculator.run {
                        // end only grows, so the modulo picks the ring slot and the oldest bytes
                        // are overwritten in place.
                        for (i in 0 until read) buffer[(end++ % buffer.size).toInt()] = chunk[i]
                        // Keeps the window at one buffer length; for example, with 4 MiB and end
                        // at 5 MiB, start moves to 1 MiB.
                        start = maxOf(start, end - buffer.size)
                    }
                }
            } catch (failedOrLost: IOException) {
            }
            connection.disconnect()
            if (!isRunning) break
            handler.sendEmptyMessage(3)
            // Empties the window so readers get only bytes from the next connection.
            if (resetOnAttemptFail) update { positionCalculator.run { start = end } }
            // With the defaults, code 5 goes out once failures span more than 3000 + 5000 = 8000
            // ms.
            if (failingSince == 0L) failingSince = System.currentTimeMillis()
            else if (System.currentTimeMillis() - failingSince > config.timeToWaitBeforeConnectionRetry + config.minDistanceToLive) {
                handler.sendEmptyMessage(5)
                failingSince = Long.MAX_VALUE // once until connected again
            }
            Thread.sleep(config.timeToWaitBeforeConnectionRetry)
        }
    } catch (e: Exception) {
        // stop wakes blocked readers before code 4 delivers the exception.
        stop()
        handler.obtainMessage(4, e).sendToTarget()
    }

    // notifyAll after each chunk or stop lets every reader waiting in BufferStream.read check the
    // new state.
    private fun update(change: () -> Unit) = synchronized(lock) {
        change()
        lock.notifyAll()
    }

    private inner class BufferStream(from: Long) : InputStream() {
        /**
         * Never starts before the oldest kept byte, and records the chosen start for the position
         * maths.
         */
        private var position = maxOf(from, positionCalculator.start).also { positionCalculator.streamStart = it }

        override fun read() = ByteArray(1).let { if (read(it, 0, 1) < 0) -1 else it[0].toInt() and 0xff }

        override fun read(b: ByteArray, off: Int, len: Int) = synchronized(lock) {
            positionCalculator.run {
                // wait releases lock so the writer can append. The loop ends on new data or on
                // stop.
                while (isRunning && position >= end) lock.wait()
                if (position >= end) return -1
                // A reader the writer has overtaken jumps to the oldest byte still kept.
                position = maxOf(position, start)
                val count = minOf(len.toLong(), end - position).toInt()
                for (i in 0 until count) b[off + i] = buffer[(position++ % buffer.size).toInt()]
                count
            }
        }
    }
}
