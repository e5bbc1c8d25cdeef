package android.os

import java.io.File

actual class StatFs actual constructor(path: String) {
    /**
     * Total space is read once at construction; later calls reuse it.
     */
    private val total = File(path).totalSpace
    actual val totalBytes: Long get() = total
}
