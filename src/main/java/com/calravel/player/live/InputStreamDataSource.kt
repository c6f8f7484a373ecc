package com.calravel.player.live

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.InputStream

/** Over the stream it is given: length unknown (-1), end of input (-1) at the stream's end. */
class InputStreamDataSource(private val inputStream: InputStream) : DataSource {
    override fun open(dataSpec: DataSpec) = -1L
    override fun read(buffer: ByteArray, offset: Int, length: Int) = inputStream.read(buffer, offset, length)
}
