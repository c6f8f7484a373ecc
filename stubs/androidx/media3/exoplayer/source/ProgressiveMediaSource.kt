// Stand-in for media3's ProgressiveMediaSource: hands the player its data sources.
package androidx.media3.exoplayer.source

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource

open class ProgressiveMediaSource(val dataSourceFactory: DataSource.Factory) {
    class Factory(dataSourceFactory: DataSource.Factory) : ProgressiveMediaSource(dataSourceFactory) {
        /**
         * Ignores the media item; media3 builds the source from it.
         */
        fun createMediaSource(mediaItem: MediaItem) = ProgressiveMediaSource(dataSourceFactory)
    }
}
