/*
 * Holds a screen width and height in dp, both read-only.
 */
package androidx.compose.ui.platform

class Configuration(
    val screenWidthDp: Int,
    val screenHeightDp: Int,
)
