package com.brariria.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue

import com.brariria.app.controller.Browser
import com.brariria.app.library.Playlist
import com.brariria.link.Control
import com.brariria.link.DeckView
import com.brariria.link.Role

import kotlinx.coroutines.launch

/** Keyboard target that always reads the latest values, decks and input; rebuilt only when [playlist] changes. */
@Composable
fun rememberKeyTarget(
    values: Map<Int, Float>,
    input: Input,
    decks: Map<Role, DeckView>,
    playlist: Playlist,
): KeyTarget {
    // Each lambda below reads these delegates at call time, so a KeyTarget kept across
    // recompositions never acts on stale values, decks or input.
    val now by rememberUpdatedState(values)
    val decksNow by rememberUpdatedState(decks)
    val send by rememberUpdatedState(input)
    val scope = rememberCoroutineScope()
    // Keyed on playlist alone, because browse and loadSelected capture it directly rather than
    // through updated state.
    return remember(playlist) {
        KeyTarget(
            values = { now },
            send = { c, v, r, at -> send(c, v, r, at) },
            beatJump = { role, beats ->
                val view = decksNow[role]
                if (view != null) {
                    // A null result means no jump applies, so nothing is sent.
                    beatJump(view, now, role, beats)?.let { f ->
                        send(Control.id(role, 7), f, true)
                    }
                }
            },
            browse = { d -> scope.launch { Browser.move(d, playlist) } },
            loadSelected = { role ->
                scope.launch {
                    // With no selected track the load is dropped silently.
                    val t = Browser.selectedTrack(playlist) ?: return@launch
                    // The role is checked against values at the moment the coroutine runs, not
                    // when the key was pressed.
                    if (Control.canLoad(role, now) && t.playable) playlist.load(role, t)
                }
            },
        )
    }
}
