package com.brariria.app.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.brariria.app.AppState
import com.brariria.app.session.PhoneSettings
import com.brariria.link.Role

var deskBooth = false
private val PHONE_BOOTH_WIDTH = 1280.dp
var leaveBooth: () -> Unit = { AppState.leave() }
/**
 * Reads outside a provider give false. Because it is static, providing a new value recomposes the
 * whole subtree.
 */
val LocalBooth = staticCompositionLocalOf { false }
private val PANEL_ORDER =
    listOf(
        Role.DECK_C, Role.DECK_A,
        Role.MIXER, Role.MIXER_CD,
        Role.DECK_B, Role.DECK_D,
        Role.BEAT_FX,
    )

// Booth layout sizes
private val DECK_MAX = 520.dp
private val DECK_LEAST = 250.dp
private val MIXER_WIDTH = 340.dp
private val FX_WIDTH = 380.dp
private val DRAWER_WIDTH = 420.dp
private val DRAWER_NARROW = 380.dp
private val WAVE_LEAST = 240.dp
private val WAVE_MOST = 340.dp
private val GAP = 14.dp
private val STRIP_ROW = 52.dp
private val STRIPS_SIDE_BY_SIDE = 1460.dp

// True in the desktop booth or when the phone's desktop mode setting is on.
@Composable
fun inBooth(): Boolean {
    // Collected as state so that turning the setting on or off recomposes callers.
    val desktop by PhoneSettings.desktopMode.collectAsState()
    return deskBooth || desktop
}

/**
 * One window for the booth.
 *
 *  - In the desktop booth the content is drawn as it is.
 *  - Otherwise the booth fills the screen; on small screens (shorter side
 *    under 600dp) it is turned sideways.
 */
@Composable
fun BoothWindow(content: @Composable () -> Unit) {
    // The desktop booth draws content unwrapped. The early return keeps it from also being drawn
    // in the box below.
    if (deskBooth) {
        content()
        return
    }
    val cfg = LocalConfiguration.current
    // The shorter side is used, so a phone held in landscape still counts as small. Exactly 600dp
    // does not count as small.
    val phone = minOf(cfg.screenWidthDp, cfg.screenHeightDp) < 600
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .then(if (phone) sideways(true) else Modifier)
    ) {
        content()
    }
}
