// Stand-in for media3's DataSource, its Factory and DataSpec.
package androidx.media3.datasource

class DataSpec

interface DataSource {
    fun interface Factory {
        fun createDataSource(): DataSource
    }

    fun open(dataSpec: DataSpec): Long
    fun read(buffer: ByteArray, offset: Int, length: Int): Int
}
