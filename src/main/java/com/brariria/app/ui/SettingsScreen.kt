package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import com.brariria.app.AppState
import com.brariria.app.session.PhoneSettings

@Composable
fun SettingsRoute(onBack: () -> Unit) {
    val library = AppState.library
    val storage by library.storage.collectAsState()
    val lossless by PhoneSettings.losslessStems.collectAsState()
    val limit by PhoneSettings.maxStorageGb.collectAsState()
    val switching by library.switchProgress.collectAsState()
    val desktop by PhoneSettings.desktopMode.collectAsState()
    // Computed once and kept across recompositions, unlike storage, which is collected.
    val total = remember { library.totalBytes() }
    // Runs once when the route enters composition; the storage state above updates when measuring
    // finishes.
    LaunchedEffect(Unit) { library.measure() }

    // Same host-over-join order as input below, so controls and input always come from one
    // session.
    val controls = AppState.host?.controls ?: AppState.join?.controls
    // Control input goes to the active session, the host taking precedence over the join.
    val input: ((Int, Float) -> Unit)? =
        AppState.host?.let { h -> remember<(Int, Float) -> Unit>(h) { { id, v -> h.sendControl(id, v) } } }
            ?: AppState.join?.let { j -> remember<(Int, Float) -> Unit>(j) { { id, v -> j.sendControl(id, v) } } }
    // The set screen is offered only while a session supplies both controls and input.
    val set: (@Composable () -> Unit)? = if (controls != null && input != null) {
        @Composable { SettingsSetScreen(controls = controls, onAdjust = input, onBack = {}) }
    } else null

    // The empty tap detector and opaque background keep taps from reaching whatever is drawn
    // beneath this route.
    Box(
        Modifier
            .fillMaxSize()
            .background(Palette.ground)
            .pointerInput(Unit) { detectTapGestures { } }
    ) {
        SettingsScreen(
            storage = storage,
            totalBytes = total,
            lossless = lossless,
            limitGb = limit,
            switching = switching,
            onLosslessChange = PhoneSettings::setLosslessStems,
            onLimitChange = PhoneSettings::setMaxStorageGb,
            onBack = onBack,
            set = set,
            desktop = if (deskBooth) null else desktop,
            onDesktopChange = { on -> PhoneSettings.setDesktopMode(on) },
        )
    }
}
