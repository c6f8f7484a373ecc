// Stand-in for media3's DataSource: the members the stand-in player reads through.
package androidx.media3.datasource;

public interface DataSource {
    interface Factory { DataSource createDataSource(); }
    long open(DataSpec dataSpec) throws java.io.IOException;
    int read(byte[] buffer, int offset, int length) throws java.io.IOException;
}
