package com.brariria.app

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.Configuration
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState

import com.brariria.app.ui.BoothKeys
import com.brariria.app.ui.HomeScreen
import com.brariria.app.ui.HostScreen
import com.brariria.app.ui.JoinScreen
import com.brariria.app.ui.Palette
import com.brariria.app.ui.ScanScreen
import com.brariria.app.ui.SettingsRoute
import com.brariria.app.update.Updater

import java.awt.Dimension

/**
 * The desktop window. It opens at 1280×820 and may be resized down to
 * 1040×600 but no smaller.
 */
@Composable
fun ApplicationScope.MainWindow() {
    // Let the in-app Quit button close the app (programmatic close).
    AppState.onQuit = ::exitApplication
    val windowState = rememberWindowState(size = DpSize(1280.dp, 820.dp))

    // Closing the window hands the request to AppState, which decides whether
    // to ask first.
    Window(
        onCloseRequest = { AppState.requestQuit() },
        state = windowState,
        title = "Tessera",
        icon = painterResource("tessera.png"),
        onPreviewKeyEvent = { false },
    ) {
        // Runs once per window; the minimum size needs the underlying AWT window, which only
        // exists inside this content scope.
        LaunchedEffect(Unit) {
            window.minimumSize = Dimension(1040, 600)
            // Restoring from minimised comes first, since bringing a minimised window to the front
            // would leave it iconified.
            toFront = {
                windowState.isMinimized = false
                window.toFront()
                window.requestFocus()
            }
        }
        // Whenever the window loses focus, release held booth keys and hide
        // the key tips.
        val windowFocused = LocalWindowInfo.current.isWindowFocused
        // Starts set, so the first check after launch comes soon as well.
        var justBroughtBack by remember { mutableStateOf(true) }
        val minimized = windowState.isMinimized
        // Keyed on both values, so minimising or restoring restarts the check even when focus does
        // not change.
        LaunchedEffect(windowFocused, minimized) {
            if (!windowFocused) {
                BoothKeys.releaseAll()
                BoothKeys.hideTips()
            }
            // In sight only while focused and not minimised.
            AppState.inSight = windowFocused && !windowState.isMinimized
            // Back in sight: let the updater know, sooner if the window had
            // been minimised.
            if (windowState.isMinimized) justBroughtBack = true
            // Stop here when out of sight, so the updater is only told about a resume while the
            // window is focused and not minimised, and the flag stays set until then.
            if (!AppState.inSight) return@LaunchedEffect
            // The updater gets a 2000 ms delay after a restore from minimised or at launch, and
            // 30000 ms after an ordinary refocus.
            Updater.resumed(Context.app, if (justBroughtBack) 2000L else 30000L)
            // Cleared only after a resume is reported, so the next plain refocus uses the longer
            // delay.
            justBroughtBack = false
        }
        WindowContent()
    }
}

/**
 * The window body: the current screen over the ground colour, with the
 * settings panel and confirmation dialogs layered on top when open.
 */
internal val windowBody: @Composable () -> Unit = {
    BoxWithConstraints(Modifier.fillMaxSize().background(Palette.ground)) {
        // Screens lay themselves out against the window's current size.
        CompositionLocalProvider(
            LocalConfiguration provides Configuration(maxWidth.value.toInt(), maxHeight.value.toInt())
        ) {
            Box(Modifier.fillMaxSize()) {
                when (val s = AppState.screen) {
                    Screen.Home -> HomeScreen()
                    is Screen.Scan -> ScanScreen(s.role)
                    // Keying on the session object rebuilds the screen's remembered state when a
                    // new host or join session replaces the old one; a null session shows nothing.
                    Screen.Host -> AppState.host?.let { key(it) { HostScreen(it) } }
                    Screen.Join -> AppState.join?.let { key(it) { JoinScreen(it) } }
                }
                // Overlays follow the screen inside the same Box, so they draw above it; the quit
                // dialog sits over settings, and the leave dialog over both.
                if (AppState.settingsOpen) SettingsRoute({ AppState.settingsOpen = false })
                if (AppState.confirmingQuit) QuitDialog()
                // The flag tells the leave dialog whether this device is hosting rather than
                // joined.
                if (AppState.confirmingLeave) LeaveDialog(AppState.host != null)
            }
        }
    }
}

internal val leaveDismissButton: @Composable () -> Unit = {
    TextButton(onClick = { AppState.confirmingLeave = false }) {
        Text("Cancel", color = Palette.text)
    }
}

internal val quitTitle: @Composable () -> Unit = {
    Text("Stop hosting this set?", color = Palette.text)
}

internal val quitText: @Composable () -> Unit = {
    Text("The set ends for everyone in it and the music stops.", color = Palette.text2)
}

/**
 * Confirming quits outright instead of asking again.
 */
internal val quitConfirmButton: @Composable () -> Unit = {
    TextButton(onClick = { AppState.quit() }) {
        Text("Stop hosting", color = Palette.clip)
    }
}

internal val quitDismissButton: @Composable () -> Unit = {
    TextButton(onClick = { AppState.confirmingQuit = false }) {
        Text("Keep playing", color = Palette.text)
    }
}
