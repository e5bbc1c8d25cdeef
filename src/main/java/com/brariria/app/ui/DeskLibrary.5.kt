/*
 * Builds a modifier that reports one deck part's window bounds through a composition-local setter,
 * clearing that entry when the part enters or leaves composition.
 */
package com.brariria.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import com.brariria.link.Role

// Registers this deck part as a load target and keeps its window bounds up to date.
@Composable
fun loadTarget(deck: Role, part: Int): Modifier {
    val setTarget = LocalSetDeckTarget.current
    // Keyed on deck and part, so changing either clears the old pair's entry on dispose and leaves
    // the new pair empty until layout reports bounds.
    DisposableEffect(deck, part) {
        setTarget(deck, part, null)
        onDispose { setTarget(deck, part, null) }
    }
    return Modifier.onGloballyPositioned { coordinates ->
        val bounds = coordinates.boundsInWindow()
        // Called again whenever the element's global position changes, so the stored rectangle
        // keeps following it.
        setTarget(deck, part, DeckToPlayerRect.fromPixels(
            left = bounds.left, top = bounds.top, right = bounds.right, bottom = bounds.bottom,
            canvasWidth = coordinates.size.width.toFloat(), canvasHeight = coordinates.size.height.toFloat(),
        ))
    }
}
