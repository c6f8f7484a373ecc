package com.calravel.player.live

import android.os.Handler
import com.calravel.player.Config
import com.calravel.player.SbtMediaItem
import com.calravel.player.stream.icy.IcyReader
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Reads a live stream on its own thread into a bounded buffer and tells the handler: 2 connected,
 * 3 attempt failed or connection lost, 4 fatal error (obj), 5 retrying too long.
 */
class LiveStreamReader(private val config: Config, private val handler: Handler, private val resetOnAttemptFail: Boolean) {

    private val buffer = ByteArray(config.bufferSize)
    val positionCalculator = PositionCalculator(buffer.size.toLong(), config.defaultBitRate)
    private val lock = Object()
    @Volatile private var generation = 0 // bumped when the buffer is dropped: its streams end
    @Volatile var isRunning = false
        private set
    var icyMetadataListener: IcyReader.OnMetadataListener? = null

    fun enterPauseMode() = positionCalculator.setPauseMode(true)

    fun exitPauseMode() = positionCalculator.setPauseMode(false)

    fun stop() = update { isRunning = false }

    fun getInputStream(distanceToLive: Long): InputStream = BufferStream(positionCalculator.end - positionCalculator.toBytes(distanceToLive))

    fun getInputStreamFromBeginning(): InputStream = BufferStream(0)

    fun listenTo(item: SbtMediaItem) {
        isRunning = true
        Thread { read(item.url) }.start()
    }

    private fun read(url: String) {
        var failingSince = 0L
        try {
            val address = URL(url)
            while (isRunning) {
                val connection = address.openConnection() as HttpURLConnection
                connection.setRequestProperty("Icy-MetaData", "1")
                try {
                    if (connection.responseCode >= 400) throw IllegalStateException("HTTP ${connection.responseCode}")
                    positionCalculator.bitRate = connection.getHeaderFieldInt("icy-br", config.defaultBitRate)
                    val input = IcyReader(connection.inputStream, connection.getHeaderFieldInt("icy-metaint", 0), icyMetadataListener)
                    failingSince = 0
                    handler.sendEmptyMessage(2)
                    val chunk = ByteArray(4096)
                    while (isRunning) {
                        val read = input.read(chunk)
                        if (read <= 0) break
                        update {
                            for (i in 0 until read) buffer[(positionCalculator.end++ % buffer.size).toInt()] = chunk[i]
                            positionCalculator.start = maxOf(positionCalculator.start, positionCalculator.end - buffer.size)
                        }
                    }
                } catch (failedOrLost: IOException) {
                }
                connection.disconnect()
                if (!isRunning) break
                handler.sendEmptyMessage(3)
                if (resetOnAttemptFail) update { positionCalculator.start = positionCalculator.end; generation++ }
                val now = System.currentTimeMillis()
                if (failingSince == 0L) failingSince = now
                else if (now - failingSince > config.timeToWaitBeforeConnectionRetry + config.minDistanceToLive) {
                    handler.sendEmptyMessage(5)
                    failingSince = Long.MAX_VALUE // once until connected again
                }
                Thread.sleep(config.timeToWaitBeforeConnectionRetry)
            }
        } catch (e: Exception) {
            stop()
            handler.obtainMessage(4, e).sendToTarget()
        }
    }

    private fun update(change: () -> Unit) = synchronized(lock) {
        change()
        lock.notifyAll()
    }

    /** Waits at live for new bytes; ends when the reader stops or drops its buffer. */
    private inner class BufferStream(start: Long) : InputStream() {
        private val streamGeneration = generation
        private var position = maxOf(start, positionCalculator.start).also { positionCalculator.streamStart = it }

        override fun read() = ByteArray(1).let { if (read(it, 0, 1) < 0) -1 else it[0].toInt() and 0xff }

        override fun read(b: ByteArray, off: Int, len: Int): Int = synchronized(lock) {
            try {
                while (isRunning && streamGeneration == generation && position >= positionCalculator.end) lock.wait()
            } catch (e: InterruptedException) {
                throw InterruptedIOException()
            }
            if (streamGeneration != generation || position >= positionCalculator.end) return -1
            position = maxOf(position, positionCalculator.start)
            val count = minOf(len.toLong(), positionCalculator.end - position).toInt()
            for (i in 0 until count) b[off + i] = buffer[(position++ % buffer.size).toInt()]
            return count
        }
    }
}
