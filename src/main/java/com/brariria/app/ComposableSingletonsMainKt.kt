/*
 * Holds ready-made composable lambdas for the text and buttons of two confirmation prompts. The
 * buttons act only through AppState, by clearing a confirming flag or by calling quit.
 */
package com.brariria.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.brariria.app.ui.Palette

/**
 * Cancelling only sets confirmingLeave to false and calls nothing else on AppState.
 */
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
 * This is the only button here that calls AppState.quit, and its label uses Palette.clip rather
 * than Palette.text.
 */
internal val quitConfirmButton: @Composable () -> Unit = {
    TextButton(onClick = { AppState.quit() }) {
        Text("Stop hosting", color = Palette.clip)
    }
}

/**
 * Sets only confirmingQuit to false, without calling quit.
 */
internal val quitDismissButton: @Composable () -> Unit = {
    TextButton(onClick = { AppState.confirmingQuit = false }) {
        Text("Keep playing", color = Palette.text)
    }
}
