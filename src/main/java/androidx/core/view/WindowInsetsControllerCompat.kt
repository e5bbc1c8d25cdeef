package androidx.core.view

class WindowInsetsControllerCompat {
    /**
     * Stored only so assignments compile; nothing reads it.
     */
    var systemBarsBehavior = 0

    /** There are no system bars to hide on the desktop. */
    fun hide(types: Int) {}

    /**
     * Does nothing, like hide.
     */
    fun show(types: Int) {}

    companion object {
        const val BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE = 2
    }
}
