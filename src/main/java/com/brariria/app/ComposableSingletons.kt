/*
 * Builds the desktop app's single window and the pieces of its quit-confirmation dialog as stored
 * composable lambdas. The application lambda gives AppState the exit action, opens the window,
 * sets its minimum size once, and then draws whichever screen AppState.screen selects. The dialog
 * is drawn over that screen while AppState.confirmingQuit is true. The button lambdas either quit
 * through AppState or clear that flag, which hides the dialog again.
 */
package com.brariria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.Configuration
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import com.brariria.app.ui.HomeScreen
import com.brariria.app.ui.HostScreen
import com.brariria.app.ui.JoinScreen
import com.brariria.app.ui.Palette
import com.brariria.app.ui.ScanScreen
import com.brariria.app.ui.TesseraTheme
import java.awt.Dimension

internal object ComposableSingletons {
  val applicationContent: @Composable (ApplicationScope.() -> Unit) =
    @Composable {
      val winScope = this

      // Hand the state the quit action.
      // Memoized while inside the Composition.
      AppState.onQuit = winScope::exitApplication

      // Remembered, so the 1280×820 dp starting size is applied once and is not reset when the
      // content recomposes.
      val windowState =
        rememberWindowState(
          size = DpSize(
            1280.dp,
            820.dp
          )
        )
      // Closing the window does not exit directly; it calls requestQuit, and the actual exit goes
      // through AppState.quit and the exitApplication reference stored above.
      Window(
        state = windowState,
        onCloseRequest = { AppState.requestQuit() },
        title = "Tessera",
        icon = painterResource("tessera.png")
      ) {
        // The Unit key makes this effect run once when the window content enters composition, not
        // on every recomposition.
        LaunchedEffect(Unit) {
          // Floor the window's minimum size.
          window.minimumSize = Dimension(360, 560)
          // Restores and raises the window when called.
          toFront = {
            windowState.isMinimized = false
            window.toFront()
            window.requestFocus()
          }
        }
        TesseraTheme {
          // maxWidth and maxHeight follow the window's content area, so the configuration below is
          // rebuilt on each resize; dp values are truncated to whole numbers, so 640.7 dp becomes
          // 640.
          BoxWithConstraints(Modifier.fillMaxSize().background(Palette.ground)) {
            // Provide the stage's bounds as the local configuration for this subtree.
            CompositionLocalProvider(
              LocalConfiguration provides
                Configuration(maxWidth.value.toInt(), maxHeight.value.toInt())
            ) {
              Box(Modifier.fillMaxSize()) {
                when (val s = AppState.screen) {
                  Screen.Home -> HomeScreen()
                  is Screen.Scan -> ScanScreen(s.role)
                  // If host or join is null, nothing is drawn, leaving only the background.
                  Screen.Host -> AppState.host?.let { HostScreen(it) }
                  Screen.Join -> AppState.join?.let { JoinScreen(it) }
                }
                // The dialog is declared after the screen in the same Box, so it is drawn on top
                // of it.
                if (AppState.confirmingQuit) QuitDialog()
              }
            }
          }
        }
      }
    }

  val confirmQuitButton: @Composable () -> Unit =
    @Composable {
      TextButton(onClick = { AppState.quit() }) { Text("Stop hosting", color = Palette.clip) }
    }

  val keepPlayingButton: @Composable () -> Unit =
    @Composable {
      // Clearing the flag removes the dialog on the next composition, and the app keeps running.
      TextButton(onClick = { AppState.confirmingQuit = false }) { Text("Keep playing", color = Palette.text) }
    }

  val stopHostingTitle: @Composable () -> Unit = @Composable { Text("Stop hosting this set?", color = Palette.text) }

  val stopHostingBody: @Composable () -> Unit =
    @Composable {
      Text("The set ends for everyone in it and the music stops.", color = Palette.text2)
    }
}
