package android.content.pm

actual class PackageManager {
    /**
     * No system features are ever reported as present.
     */
    actual fun hasSystemFeature(name: String): Boolean = false
    actual companion object {
        actual const val FEATURE_WIFI_AWARE: String = "android.hardware.wifi.aware"
        actual const val FEATURE_BLUETOOTH_LE: String = "android.hardware.bluetooth_le"
        actual const val PERMISSION_GRANTED: Int = 0
        actual const val PERMISSION_DENIED: Int = -1
    }
}
