package com.brariria.app.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Content of the booth's BoxWithConstraints: the scrolling wheel of screens,
// with the notices column laid over it at the top centre.
@Composable
private fun BoxWithConstraintsScope.BoothStage(
    shown: Set<*>,
    strip: @Composable (Any?) -> Unit,
    saved: SaveableStateHolder,
    page: @Composable (Any?) -> Unit,
    notices: @Composable () -> Unit
) {
    // Bounds come from the incoming constraints, so the wheel is sized to the space the booth was
    // given.
    val room = maxHeight
    val across = maxWidth
    val scroll = rememberScrollState()
    // The wheel only counts as scrolling when its content is taller than the room.
    val scrolls by remember { derivedStateOf { scroll.maxValue > 0 } }
    // Only the derived flag is provided, so readers recompose when scrolling becomes possible or
    // impossible, not on every change of scroll position.
    CompositionLocalProvider(LocalWheelScrolls provides scrolls) {
        BoothWheel(scroll, across, room, shown, strip, saved, page)
    }
    // Declared after the wheel so the notices are drawn above it.
    Column(
        Modifier.align(Alignment.TopCenter)
            .widthIn(max = 420.dp)
            .padding(top = 10.dp)
    ) {
        notices()
    }
}

private fun offsetIn(fullSize: Int): Int {
    return fullSize
}

private fun offsetOut(fullSize: Int): Int {
    return fullSize
}

@Composable
private fun PlaylistSlot(playlist: @Composable () -> Unit) {
    playlist()
}
