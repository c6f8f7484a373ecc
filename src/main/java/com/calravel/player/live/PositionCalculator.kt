/*
 * Converts between bytes and milliseconds at the current bitrate and tracks how far playback sits
 * behind the newest byte. Outside pause mode that distance is stored. In pause mode it grows as
 * end moves past pausedAt, and toggling pauseMode first freezes the current position into the
 * stored value.
 */
package com.calravel.player.live

class PositionCalculator(private val bufferSize: Long, @Volatile var bitRate: Int) {

    @Volatile var start = 0L
    @Volatile var end = 0L
    @Volatile var streamStart = 0L
    private var distanceToLive = 0L
    private var pausedAt = 0L
    var pauseMode = false
        set(value) {
            updateDistanceToLive(getPosition())
            field = value
        }

    /**
     * A kbit/s figure equals bits per ms, so 16000 bytes at 128 give 16000*8/128 = 1000 ms.
     */
    fun toMs(bytes: Long) = bytes * 8 / bitRate
    fun toBytes(ms: Long) = ms * bitRate / 8
    fun getBufferDuration() = toMs(end - start)
    fun getApproximatedBufferSizeMs() = toMs(bufferSize)
    fun getBufferPercentage() = ((end - start) * 100 / bufferSize).toInt()
    fun getPosition() = getBufferDuration() - getDistanceToLive()
    fun getDistanceToLive() = if (pauseMode) toMs(end - maxOf(pausedAt, start)) else distanceToLive
    fun onPlayerStart() = updateDistanceToLive(toMs(streamStart - start))

    fun updateDistanceToLive(position: Long) {
        distanceToLive = getBufferDuration() - position
        pausedAt = end - toBytes(distanceToLive)
    }
}
