package com.brariria.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable private fun BoxWithConstraintsScope.boothLayout(
    shown: Set<Panels>, strip: @Composable (Int) -> Unit, saved: SaveableStateHolder,
    page: @Composable (Int) -> Unit, notices: @Composable () -> Unit,
    playlist: @Composable () -> Unit
) {
    // Measured on the whole row, not the booth's share, so opening the library does not change it.
    val wide = maxWidth >= 1400.dp
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, Alignment.Top) {
        // Row measures the unweighted library panel first, so weight(1f) leaves the booth whatever
        // width remains, and the full row when the panel is hidden.
        BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
            boothConstrained(shown = shown, strip = strip, saved = saved,
                page = page, notices = notices)
        }
        val libOpen = BoothShown.libraryOpen
        // The library panel slides and fades in beside the booth while it is open.
        val enter = slideInHorizontally { w -> slideInOffset(w) } + fadeIn()
        val exit = slideOutHorizontally { w -> slideOutOffset(w) } + fadeOut()
        // On close, the panel keeps its place in the row until the exit animation ends.
        AnimatedVisibility(visible = libOpen, enter = enter, exit = exit) {
            libraryPanel(wide = wide, saved = saved, contained = false,
                playlist = playlist, scope = this)
        }
    }
}
