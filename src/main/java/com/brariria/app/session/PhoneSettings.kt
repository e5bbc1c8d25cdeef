/*
 * Keeps three phone-local settings as StateFlows and saves each change to the "settings"
 * SharedPreferences. init must run first because prefs is lateinit; it loads stored values over
 * the defaults and deletes keys no longer read. Each setter updates its flow, then writes
 * asynchronously with apply.
 */
package com.brariria.app.session

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Phone-local preferences backed by SharedPreferences.
object PhoneSettings {
    /**
     * Assigned only in init; any earlier access throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    private val _losslessStems = MutableStateFlow(false)
    val losslessStems: StateFlow<Boolean> = _losslessStems.asStateFlow()

    // Storage cap in GB. Default 10 GB; UNLIMITED (0) disables it.
    private val _maxStorageGb = MutableStateFlow(DEFAULT_MAX_STORAGE_GB)
    val maxStorageGb: StateFlow<Int> = _maxStorageGb.asStateFlow()

    // Desktop mode, off by default.
    private val _desktopMode = MutableStateFlow(false)
    val desktopMode: StateFlow<Boolean> = _desktopMode.asStateFlow()

    // 0 means unlimited.
    const val DEFAULT_MAX_STORAGE_GB = 10
    const val UNLIMITED = 0

    fun init(context: Context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        prefs.edit().remove("bridge").remove("allow_relays").apply() // dropped keys — clean up
        prefs.edit().remove("press_lo").remove("press_typical").apply() // dropped keys — clean up
        _losslessStems.value = prefs.getBoolean("lossless_stems", false)
        _maxStorageGb.value = prefs.getInt("max_storage_gb", DEFAULT_MAX_STORAGE_GB)
        _desktopMode.value = prefs.getBoolean("desktop_mode", false)
    }

    /**
     * Tells whether a cap was ever stored, which maxStorageGb can't show, since a missing key
     * reads as the default 10.
     */
    fun hasMaxStorage(): Boolean = prefs.contains("max_storage_gb")

    fun setLosslessStems(on: Boolean) {
        _losslessStems.value = on
        prefs.edit().putBoolean("lossless_stems", on).apply()
    }

    /**
     * No range check: any Int, including UNLIMITED (0), is stored as given.
     */
    fun setMaxStorageGb(gb: Int) {
        _maxStorageGb.value = gb
        prefs.edit().putInt("max_storage_gb", gb).apply()
    }

    fun setDesktopMode(on: Boolean) {
        _desktopMode.value = on
        prefs.edit().putBoolean("desktop_mode", on).apply()
    }
}
