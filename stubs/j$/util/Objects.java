// Stand-in for the desugared library's j$.util.Objects: hands on to java.util.Objects.
package j$.util;

public final class Objects {
    public static <T> T requireNonNull(T object) {
        return java.util.Objects.requireNonNull(object);
    }
}
