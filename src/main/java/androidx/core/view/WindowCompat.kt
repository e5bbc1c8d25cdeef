package androidx.core.view

/**
 * Takes the window and view only to match call sites; both are ignored.
 */
object WindowCompat {
    /** The desktop has no system bars, so the controller does nothing. */
    fun getInsetsController(window: Any, view: Any) = WindowInsetsControllerCompat()
}
