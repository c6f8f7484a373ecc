// Stand-in for media3's MediaItem: the stand-in player reads its data source alone.
package androidx.media3.common;

public class MediaItem {
    public static MediaItem fromUri(String uri) { return new MediaItem(); }
}
