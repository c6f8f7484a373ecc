// Stand-in for media3's DataSource and its Factory.
package androidx.media3.datasource

/**
 * Has no open or close, unlike media3's DataSource.
 */
interface DataSource {
    fun interface Factory {
        fun createDataSource(): DataSource
    }

    fun read(buffer: ByteArray, offset: Int, length: Int): Int
}
