/*
 * Holds one screen-orientation constant as a compile-time integer.
 */
package android.content.pm

class ActivityInfo {
    companion object {
        const val SCREEN_ORIENTATION_SENSOR_LANDSCAPE: Int = 6
    }
}
