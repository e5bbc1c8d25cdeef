package com.brariria.app

import android.content.AppDirs
import android.net.Uri
import android.util.Log
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.brariria.app.ui.BoothKeys
import com.brariria.app.ui.BoothUpdate
import com.brariria.app.ui.Palette
import com.brariria.app.ui.TesseraTheme
import com.brariria.app.ui.setDeskBooth
import com.brariria.app.ui.setLeaveBooth
import com.brariria.app.ui.setTopBarHides
import com.brariria.app.update.Updater
import com.brariria.link.Invite
import java.awt.EventQueue
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import kotlin.text.Charsets

/** Bring the visible window to the foreground, set once the window exists. */
private var toFront: () -> Unit = {}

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
    logToFile()
    WinNative.available
    setTopBarHides(false)
    setDeskBooth(true)

    // Booth keys are ignored while settings or a confirmation dialog is open.
    BoothKeys.blocked = { AppState.settingsOpen || AppState.confirmingLeave || AppState.confirmingQuit }
    setLeaveBooth { AppState.requestLeave() }
    BoothUpdate.ready = { Updater.state is Updater.State.Ready }
    BoothUpdate.restart = { Updater.restartNow() }

    // A link given on the command line; if another instance already runs, it gets the link instead.
    val link = args.firstOrNull { it.startsWith("tessera:") || it.startsWith("https://") }
    // Returns false when another instance already holds the claim and has been passed the link, so
    // this process exits before any state or window is created.
    if (!SingleInstance.claim(link)) return

    AppState.init()
    val invite = link?.let { Invite.parseLink(it) }
    // Only one of the two starts: a valid invite joins that set, anything else hosts a new one.
    if (invite != null) AppState.openInvite(invite) else AppState.startHost()
    // A link that is not an invite, such as a sign-in callback.
    if (link != null && invite == null) handleLink(link)
    // Links passed on by later launches.
    SingleInstance.onLink = { link ->
        EventQueue.invokeLater {
            toFront()
            // An empty link only raises the window and parses nothing.
            if (link.isNotEmpty()) handleLink(link)
        }
    }

    // Closing the window never exits directly: the close request only raises the quit dialog, and
    // leaving happens through AppState.quit.
    application(exitProcessOnExit = true) {
        val windowState = rememberWindowState(
            placement = WindowPlacement.Fullscreen,
        )
        Window(
            onCloseRequest = { AppState.confirmingQuit = true },
            title = "Tessera",
            state = windowState,
        ) {
            // Set on every recomposition of the window content, so later launches bring forward
            // whichever window currently exists.
            toFront = { window.toFront() }
            WindowContent()
        }
    }
}

@Composable
fun WindowContent() {
    TesseraTheme {
        App()
        if (AppState.confirmingLeave) LeaveDialog(AppState.hosting)
        if (AppState.confirmingQuit) QuitDialog()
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
