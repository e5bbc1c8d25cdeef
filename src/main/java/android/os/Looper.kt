package android.os

actual class Looper private constructor() {
    actual companion object {
        /**
         * Each access creates a new Looper, so instances are never identical.
         */
        actual val mainLooper: Looper
            get() = Looper()
    }
}
