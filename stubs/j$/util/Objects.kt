// Stand-in for the desugared library's j$.util.Objects: hands on to java.util.Objects.
package `j$`.util

object Objects {
    @JvmStatic fun <T> requireNonNull(value: T): T = java.util.Objects.requireNonNull(value)
}
