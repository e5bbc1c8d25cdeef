/*
 * Draws the beat-FX controls from a map of control ids to float values and reports presses through
 * the Input callback as (id, value, true). Nothing is stored locally, so every lit state shown
 * comes back only through values. BeatFxSurface builds the full panel, while FxDeckTag and
 * FxDeckButton are per-deck toggles that show two states: lane armed as a border and effect
 * playing on that deck as a fill, from Control.fxPlaysOn. Lane switches work out the flipped value
 * from the current map entry, so a press sends 0 when the lane reads on and 1 otherwise.
 */
package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brariria.link.BeatFx
import com.brariria.link.Control
import com.brariria.link.Role

/**
 * Number of effect pads per grid row; the last row is padded with spacers up to this count.
 */
private const val COLUMNS = 3

/**
 * The shared beat-FX panel: beat length, per-deck lane switches,
 * hold/toggle mode and the effect grid.
 */
@Composable
fun BeatFxSurface(values: Map<Int, Float>, input: Input) {
    // Codes 16, 17 and 18 hold the active-effect value, the beat division and the hold mode, while
    // the effect grid uses each effect's index as its code.
    fun id(code: Int) = Control.id(Role.BEAT_FX, code)

    val tint = Palette.role(Role.BEAT_FX)
    // A missing division reads as 2, so that beat pad is lit before any value arrives.
    val division = (values[id(17)] ?: 2f).toInt()
    // A missing entry gives null != 0f, which is true, so the panel shows HOLD until code 18
    // reports 0.
    val hold = values[id(18)] != 0f
    // Defaults to 0 and is handed to BeatFx.isOn with each grid index to decide which effect pads
    // are lit.
    val active = (values[id(16)] ?: 0f).toInt()

    Column {
        Gap(8)
        RoleBadge(Role.BEAT_FX)
        Gap(12)
        // Beat length selector
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Beat pads act only on press (it == true) and send their index; release sends
            // nothing, and the lit pad follows values rather than the touch.
            BeatFx.BEATS.indices.forEach { index ->
                Pad(
                    label = BeatFx.label(index),
                    color = tint,
                    modifier = Modifier.weight(1f),
                    height = 40,
                    lit = index == division,
                    fontSize = 12,
                    onChange = { if (it) input(id(17), index.toFloat(), true) },
                )
            }
        }
        Gap(8)
        // One lane switch per deck, then the hold/toggle mode
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // As with hold, a deck with no entry counts as on, so its first press sends 0.
            LocalSetDecks.current.forEach { deck ->
                val on = values[Control.fxDeck(deck)] != 0f
                Pad(
                    label = deck.letter,
                    color = Palette.role(deck),
                    modifier = Modifier.width(44.dp),
                    height = 40,
                    lit = on,
                    fontSize = 14,
                    onChange = { if (it) input(Control.fxDeck(deck), if (on) 0f else 1f, true) },
                )
            }
            // Takes the free width so HOLD and TOGGLE sit at the right end after the deck
            // switches.
            Spacer(Modifier.weight(1f))
            // HOLD and TOGGLE write 1 and 0 to code 18; exactly one is lit because both read the
            // same hold flag.
            Pad(
                "HOLD",
                tint,
                Modifier.width(76.dp),
                height = 40,
                lit = hold,
                fontSize = 13,
                onChange = { if (it) input(id(18), 1f, true) },
            )
            Pad(
                "TOGGLE",
                tint,
                Modifier.width(76.dp),
                height = 40,
                lit = !hold,
                fontSize = 13,
                onChange = { if (it) input(id(18), 0f, true) },
            )
        }
        Gap(12)
        // Effect grid
        BeatFx.NAMES.indices.chunked(COLUMNS).forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Effect pads send 1 on press and 0 on release, so the receiver sees both edges of
                // every touch.
                row.forEach { index ->
                    Pad(
                        label = BeatFx.NAMES[index],
                        color = tint,
                        modifier = Modifier.weight(1f),
                        height = 80,
                        lit = BeatFx.isOn(active, index),
                        fontSize = 15,
                        onChange = {
                            input(id(index), if (it) 1f else 0f, true)
                        },
                    )
                }
                // With 7 effects the rows hold 3, 3 and 1 pads; the last row gets 2 spacers so its
                // pad keeps the same width as those above.
                repeat(COLUMNS - row.size) { Spacer(Modifier.weight(1f)) }
            }
            Gap(8)
        }
    }
}

/**
 * Small FX tag that toggles a deck's beat-FX lane.
 */
@Composable
fun FxDeckTag(deck: Role, values: Map<Int, Float>, input: Input) {
    val tint = Palette.role(deck)
    val control = Control.fxDeck(deck)
    val on = values[control] != 0f
    // The fill shows the effect playing on this deck, the border shows the lane armed; both can
    // differ.
    val playing = Control.fxPlaysOn(deck, values)
    val shape = RoundedCornerShape(4.dp)

    Text(
        "FX",
        Modifier
            .clip(shape)
            .background(if (playing) tint else Palette.surface2)
            .border(1.dp, if (on) tint else Color.Transparent, shape)
            .clickable { input(Control.fxDeck(deck), if (on) 0f else 1f, true) }
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = when {
            // Playing wins over armed for the text colour, since tint-coloured text would not show
            // on the tint fill.
            playing -> Palette.onAccent
            on -> tint
            else -> Palette.text3
        },
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Round FX button for a deck's beat-FX lane; each press gesture is
 * handled with the latest lane state and input.
 */
@Composable
fun FxDeckButton(
    deck: Role,
    values: Map<Int, Float>,
    input: Input,
    modifier: Modifier,
) {
    val tint = Palette.role(deck)
    val control = Control.fxDeck(deck)
    val on = values[control] != 0f
    val running = Control.fxPlaysOn(deck, values)
    // The gesture loop is keyed only on deck and is not restarted on recomposition, so these
    // holders let it read the latest lane state and callback at each press.
    val currentOn by rememberUpdatedState(on)
    val send by rememberUpdatedState(input)

    Box(
        modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(if (running) tint else Palette.surface2)
            .border(1.5.dp, if (on) tint else Palette.line, CircleShape)
            .pointerInput(deck) { awaitEachGesture { fxDeckPress(deck, send, currentOn) } },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "FX",
            color = when {
                running -> Palette.onAccent
                on -> tint
                else -> Palette.text3
            },
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** One press on the FX button: the lane flips as the finger lands. */
private suspend fun AwaitPointerEventScope.fxDeckPress(deck: Role, input: Input, on: Boolean) {
    // Consuming the down keeps other pointer handlers from reacting too; the toggle fires on touch
    // rather than release, and awaitEachGesture waits for all pointers to lift before the next
    // press.
    awaitFirstDown().consume()
    // on was read when the gesture started, so the sent value flips the state seen at touch.
    input(Control.fxDeck(deck), if (on) 0f else 1f, true)
}
