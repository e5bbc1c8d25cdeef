/*
 * Reports the system-bars inset type as the fixed value 0.
 */
package androidx.core.view

object WindowInsetsCompat {
    object Type {
        fun systemBars() = 0
    }
}
