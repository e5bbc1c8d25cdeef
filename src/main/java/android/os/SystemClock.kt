/*
 * Both clocks convert the monotonic System.nanoTime to milliseconds, so their origin is arbitrary.
 */
package android.os

object SystemClock {
    fun elapsedRealtime(): Long = System.nanoTime() / 1_000_000L
    fun uptimeMillis(): Long = System.nanoTime() / 1_000_000L
}
