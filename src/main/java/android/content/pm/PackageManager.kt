/*
 * Reports every system feature as absent, and holds feature-name strings and permission-result
 * codes as constants.
 */
package android.content.pm

class PackageManager {
    /**
     * Ignores the name, so callers always take their no-feature path.
     */
    fun hasSystemFeature(name: String): Boolean = false
    companion object {
        const val FEATURE_WIFI_AWARE: String = "android.hardware.wifi.aware"
        const val FEATURE_BLUETOOTH_LE: String = "android.hardware.bluetooth_le"
        const val PERMISSION_GRANTED: Int = 0
        const val PERMISSION_DENIED: Int = -1
    }
}
