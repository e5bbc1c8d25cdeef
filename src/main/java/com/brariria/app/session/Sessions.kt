package com.brariria.app.session

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import com.brariria.link.Crypto
import com.brariria.link.LinkKind

/**
 * Each byte is masked to two lowercase digits, so the string is twice the byte count long; 0x0f
 * gives "0f".
 */
fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

@JvmName("hexOf")
fun ByteArray.hex(): String = hex(this)

/**
 * The Wi-Fi Aware passphrase for a set: a prefix plus the first 32 hex digits of
 * SHA-256 over the set id and the host key.
 */
fun awarePassphrase(setId: ByteArray, hostKey: ByteArray): String = "tessera-${hex(Crypto.sha256(setId, hostKey)).take(32)}"

/**
 * The user's own name for this phone from [Settings.Global.DEVICE_NAME], or [Build.MODEL]
 * when no name is set.
 */
fun deviceName(context: Context): String = Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME) ?: Build.MODEL

/**
 * The radios this phone can bring a room up over, as a [LinkKind] mask read from the
 * PackageManager's feature flags.
 */
fun radios(context: Context): Int {
    val pm = context.packageManager
    val r = buildList {
        // Wi-Fi Aware needs only the feature flag; no permission is checked here.
        if (pm.hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE)) add(LinkKind.WIFI_AWARE)
        // Bluetooth counts only when advertising is also permitted.
        if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && context.checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED) add(LinkKind.BLUETOOTH)
    }
    // The mask has only the radios that were added above, so it can be empty when neither check
    // passes; callers then have no radio to host over.
    return LinkKind.mask(r)
}

const val TICK_MS = 5L
const val MOVE_POLL_MS = 250L
const val HOSTING_WAIT_MS = 20_000L
const val FAILED_SHOWS_MS = 6_000L
/**
 * Ten seconds in nanoseconds.
 */
internal const val SILENT_MOVE_NS = 10_000_000_000L
/**
 * A quarter second in nanoseconds.
 */
internal const val PROGRESS_EVERY_NS = 250_000_000L
internal const val READY_AGAIN_MS = 1_000L
internal const val UPLINK_GRACE_MS = 10_000L
internal const val NEED_MARGIN = 10_000L
internal const val MEASURE_SLOTS = 512
internal const val STALE_AUDIO = 1_000_000L
internal const val CONTROLLERS_RESEND_MS = 3_000L
