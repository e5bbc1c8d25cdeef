package android.content.pm

actual class ActivityInfo {
    actual companion object {
        /**
         * Value matches the platform constant for sensor-driven landscape orientation.
         */
        actual const val SCREEN_ORIENTATION_SENSOR_LANDSCAPE: Int = 6
    }
}
