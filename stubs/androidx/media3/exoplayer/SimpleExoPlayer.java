// Stand-in for media3's SimpleExoPlayer and its builder.
package androidx.media3.exoplayer;

public class SimpleExoPlayer extends ExoPlayer {
    public static class Builder {
        public Builder(android.content.Context context) {}
        public Builder setLoadControl(DefaultLoadControl loadControl) { return this; }
        public SimpleExoPlayer build() { return new SimpleExoPlayer(); }
    }
}
