// Stand-in for media3's ProgressiveMediaSource: hands the player its data sources.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;

public class ProgressiveMediaSource {
    public DataSource.Factory dataSourceFactory;

    public static class Factory {
        private final ProgressiveMediaSource mediaSource = new ProgressiveMediaSource();

        public Factory(DataSource.Factory dataSourceFactory) { mediaSource.dataSourceFactory = dataSourceFactory; }

        public ProgressiveMediaSource createMediaSource(MediaItem mediaItem) { return mediaSource; }
    }
}
