/*
 * Removes ICY metadata from a stream. After every metaInt audio bytes it reads one length byte and
 * that many 16-byte blocks of text, then reports the StreamTitle value. Each read is capped so it
 * never crosses a metadata boundary, and a metaInt of 0 passes everything through.
 */
package com.calravel.player.stream.icy

import java.io.*

class IcyReader(input: InputStream, private val metaInt: Int, private val listener: OnMetadataListener?) : FilterInputStream(input) {

    fun interface OnMetadataListener {
        fun onMetadata(streamTitle: String)
    }

    private var untilMetadata = metaInt

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (metaInt > 0 && untilMetadata == 0) {
            val metadata = DataInputStream(`in`).run { ByteArray(readUnsignedByte() * 16).also { readFully(it) } }
            Regex("StreamTitle='(.*?)';").find(String(metadata))?.let { listener?.onMetadata(it.groupValues[1]) }
            untilMetadata = metaInt
        }
        val read = `in`.read(b, off, if (metaInt > 0) minOf(len, untilMetadata) else len)
        untilMetadata -= maxOf(read, 0)
        return read
    }
}
