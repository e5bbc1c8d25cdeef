package android.os

actual object SystemClock {
    /**
     * Both clocks share nanoTime, so elapsedRealtime and uptimeMillis never diverge here.
     */
    actual fun elapsedRealtime(): Long = System.nanoTime() / 1_000_000L
    actual fun uptimeMillis(): Long = System.nanoTime() / 1_000_000L
}
