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
            input = Input { c, v, r, at -> send(c, v, r, at) },
            jump = { role, beats ->
                val view = decksNow[role]
                if (view != null) {
                    // A null result means no jump applies, so nothing is sent.
                    beatJump(view, now, role, beats)?.let { f ->
                        send(Control.id(role, 7), f, true)
                    }
                }
            },
            move = { d -> scope.launch { Browser.move(d, playlist) } },
            load = { role ->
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

/** What the booth keys act on: the latest control values, the input, beat jumps, the library cursor and loads. */
class KeyTarget(
    val values: () -> Map<Int, Float>,
    val input: Input,
    val jump: (Role, Float) -> Unit,
    val move: (Int) -> Unit,
    val load: (Role) -> Unit,
)

/**
 * A deck's keys: eight pads, then play, cue and sync. The left hand plays the left deck, the
 * right hand the right one; decks C and D take them over while their layer is in view.
 */
class DeckKeys(val pads: List<String>, val play: String?, val cue: String?, val sync: String?) {
    companion object {
        private val LEFT = DeckKeys(listOf("1", "2", "3", "4", "Q", "W", "E", "R"), "Z", "X", "S")
        private val RIGHT = DeckKeys(listOf("7", "8", "9", "0", "U", "I", "O", "P"), "/", ".", "L")
        private val NONE = DeckKeys(emptyList(), null, null, null)

        fun of(role: Role): DeckKeys = when {
            !role.isDeck || (role == Role.DECK_C || role == Role.DECK_D) != BoothShown.cdLayer -> NONE
            role.leftSide -> LEFT
            else -> RIGHT
        }
    }
}

/** Beats each jump pad moves, back on the first four and on with the last four. */
val JUMP_BEATS = floatArrayOf(-16f, -8f, -4f, -1f, 1f, 4f, 8f, 16f)

/** The beat effect each FX pad holds on. */
val PAD_FX = intArrayOf(0, 1, 2, 3, 4, 5, 6, 7)

/** Beat-FX routing. */
object FxRoute {
    /** Routes the beat effects to [deck] alone, switching only the lanes that are set otherwise. */
    fun only(deck: Role, values: Map<Int, Float>, input: Input) {
        for (d in Role.DECKS) {
            val id = Control.fxDeck(d)
            // A lane with no value counts as on.
            if ((values[id] != 0f) != (d == deck)) input(id, if (d == deck) 1f else 0f, true)
        }
    }
}
