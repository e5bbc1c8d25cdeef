package com.brariria.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brariria.link.Role

/** Side drawer holding the playlist, with a 1dp divider on its leading edge. */
@Composable
private fun AnimatedVisibilityScope.boothDrawer(wide: Boolean, saved: SaveableStateHolder, playlist: @Composable () -> Unit) {
    Row(modifier = Modifier.fillMaxHeight()) {
        // First child of the Row, which puts the divider on the leading edge.
        Box(modifier = Modifier.width(1.dp).fillMaxHeight().background(Palette.surface3))
        // Background precedes padding, so surface1 fills the full 440 or 400dp, including the 16dp
        // inset; with the divider the drawer takes 441 or 401dp.
        Column(
            modifier = Modifier.width(if (wide) DRAWER_WIDTH else DRAWER_NARROW).fillMaxHeight().background(Palette.surface1).padding(16.dp)
        ) {
            // Keeps the playlist's saved UI state while the drawer is hidden
            saved.SaveableStateProvider(Role.PLAYLIST) { playlist() }
        }
    }
}

/**
 * Chosen when wide is true, otherwise DRAWER_NARROW.
 */
private val DRAWER_WIDTH = 440.dp
private val DRAWER_NARROW = 400.dp
