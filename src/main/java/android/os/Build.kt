/*
 * Fixed device model and version constants for code that checks the platform level.
 */
package android.os

object Build {
    val MODEL: String = "PC"
    object VERSION {
        const val SDK_INT: Int = 10000
    }
    object VERSION_CODES {
        const val CINNAMON_BUN: Int = 37
    }
}
