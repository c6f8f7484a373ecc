// Stand-in for media3's DataSpec: what a data source opens.
package androidx.media3.datasource;

public class DataSpec {}
