/*
 * Each mainLooper read creates a new Looper instead of returning a shared one.
 */
package android.os

class Looper private constructor() {
    companion object {
        val mainLooper: Looper
            get() = Looper()
    }
}
