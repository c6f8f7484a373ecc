// Stand-in for media3's DefaultLoadControl.
package androidx.media3.exoplayer;

public class DefaultLoadControl {}
