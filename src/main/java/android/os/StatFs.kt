/*
 * Reads the total size of the partition holding the path once, at construction, giving 0 when the
 * path does not exist.
 */
package android.os

import java.io.File

class StatFs constructor(path: String) {
    private val total = File(path).totalSpace
    val totalBytes: Long get() = total
}
