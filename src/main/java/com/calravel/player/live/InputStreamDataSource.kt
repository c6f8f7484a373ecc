/*
 * Adapts an InputStream to media3's DataSource by forwarding each read unchanged, so end of stream
 * comes back as -1, and it holds a shared URI constant.
 */
package com.calravel.player.live

import androidx.media3.datasource.DataSource
import java.io.InputStream

class InputStreamDataSource(private val inputStream: InputStream) : DataSource {
    override fun read(buffer: ByteArray, offset: Int, length: Int) = inputStream.read(buffer, offset, length)
}

object Utils {
    const val FAKE_URI = "live://stream" // the bytes come from the data source
}
