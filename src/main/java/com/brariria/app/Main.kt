package com.brariria.app

import android.content.AppDirs
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.brariria.app.ui.BoothKeys
import com.brariria.app.ui.BoothUpdate
import com.brariria.app.ui.HomeScreen
import com.brariria.app.ui.HostScreen
import com.brariria.app.ui.JoinScreen
import com.brariria.app.ui.Palette
import com.brariria.app.ui.ScanScreen
import com.brariria.app.ui.SettingsRoute
import com.brariria.app.ui.TesseraTheme
import com.brariria.app.ui.deskBooth
import com.brariria.app.ui.leaveBooth
import com.brariria.app.ui.topBarHides
import com.brariria.app.update.Updater
import com.brariria.link.Invite
import java.awt.Dimension
import java.awt.EventQueue
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import kotlin.text.Charsets

/** Bring the visible window to the foreground, set once the window exists. */
internal var toFront: () -> Unit = {}

/**
 * Turn a `tessera:` link into whatever it means: a sign-in callback completes the
 * pending sign-in, anything else is tried as an invite. Used both for the link that
 * started the process and for links handed over by a later launch.
 */
private fun handleLink(link: String) {
    val uri = Uri.parse(link)
    if (uri.scheme == "tessera" && uri.host == "signin") {
        AppState.library.complete(uri)
    } else {
        Invite.parseLink(link)?.let { AppState.openInvite(it) }
    }
}

/**
 * Sends stdout and stderr to `logs/tessera.log` in the app folder, keeping the
 * previous run's file as `tessera.previous.log`.
 */
private fun logToFile() {
    // With this property set, output stays on the console.
    if (System.getProperty("tessera.console.log") != null) return
    // Any failure leaves output on the console and is logged instead of stopping startup.
    runCatching {
        val dir = File(AppDirs.root, "logs").also { it.mkdirs() }
        val f = File(dir, "tessera.log")
        if (f.exists()) {
            // The old log is moved aside before the new stream opens, so the previous run survives
            // one restart; a failed rename is ignored and the file is truncated.
            f.renameTo(File(dir, "tessera.previous.log"))
        }
        // Autoflush is on, so lines reach the file even if the process dies without closing the
        // stream.
        val out = PrintStream(FileOutputStream(f), true, Charsets.UTF_8)
        System.setErr(out)
        System.setOut(out)
    }.onFailure { Log.w("Tessera", "no log file: ${it.message}") }
}

fun main(args: Array<String>) {
    WinNative.available
    topBarHides = false
    deskBooth = true

    // Booth keys are ignored while settings or a confirmation dialog is open.
    BoothKeys.blocked = { AppState.settingsOpen || AppState.confirmingLeave || AppState.confirmingQuit }
    leaveBooth = { AppState.requestLeave() }
    BoothUpdate.ready = { Updater.state is Updater.State.Ready }
    BoothUpdate.restart = { Updater.restartNow() }

    // Links passed on by later launches.
    SingleInstance.onLink = { link ->
        EventQueue.invokeLater {
            toFront()
            // An empty link only raises the window and parses nothing.
            if (link.isNotEmpty()) handleLink(link)
        }
    }
    // A link given on the command line; if another instance already runs, it gets the link instead.
    val link = args.firstOrNull { it.startsWith("tessera:") || it.startsWith("https://") }
    // Returns false when another instance already holds the claim and has been passed the link, so
    // this process exits before any state or window is created.
    if (!SingleInstance.claim(link)) return
    logToFile()

    AppState.init()
    val invite = link?.let { Invite.parseLink(it) }
    // Only one of the two starts: a valid invite joins that set, anything else hosts a new one.
    if (invite != null) AppState.openInvite(invite) else AppState.startHost()
    // A link that is not an invite, such as a sign-in callback.
    if (link != null && invite == null) handleLink(link)

    application(exitProcessOnExit = true) { MainWindow() }
}

@Composable
fun WindowContent() {
    TesseraTheme {
        App()
    }
}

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
        onPreviewKeyEvent = MainKeyHandler,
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
            Updater.resumed(Context.app, if (justBroughtBack) Updater.NOW_MS else 30000L)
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
@Composable
fun App() {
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
                if (AppState.confirmingLeave) LeaveDialog(AppState.hosting)
            }
        }
    }
}

@Composable
private fun LeaveDialog(hosting: Boolean) {
    AlertDialog(
        onDismissRequest = { AppState.confirmingLeave = false },
        confirmButton = {
            TextButton(onClick = { AppState.leave() }) {
                Text(if (hosting) "Stop hosting" else "Leave", color = Palette.clip)
            }
        },
        dismissButton = { TextButton({ AppState.confirmingLeave = false }) { Text("Stay") } },
        title = { Text(if (hosting) "Stop hosting this set?" else "Leave this set?", color = Palette.text) },
        text = {
            Text(
                if (hosting) "The set ends for everyone in it and the music stops."
                else "This PC stops playing its part. The set carries on for everyone else.",
                color = Palette.text2,
            )
        },
        containerColor = Palette.surface2,
    )
}

@Composable
private fun QuitDialog() {
    AlertDialog(
        onDismissRequest = { AppState.confirmingQuit = false },
        confirmButton = { TextButton(onClick = { AppState.quit() }) { Text("Quit") } },
        dismissButton = { TextButton(onClick = { AppState.confirmingQuit = false }) { Text("Stay") } },
        title = { Text("Quit Tessera?", color = Palette.text) },
        text = {
            Text(
                "Closing Tessera stops the music, the sharing, and what this PC can see, all at once.",
                color = Palette.text2,
            )
        },
        containerColor = Palette.surface2,
    )
}
