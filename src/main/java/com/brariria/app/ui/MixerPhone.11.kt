package com.brariria.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.unit.dp
import com.brariria.link.BeatFx
import com.brariria.link.Control
import com.brariria.link.Role
import kotlin.math.abs

/**
 * Follows pointer [id] until its total movement passes [slop]. Returns true (and consumes the
 * change) if that movement is mostly horizontal; false if it is mostly vertical, the pointer
 * lifts, or the pointer is gone.
 */
private suspend fun AwaitPointerEventScope.sideways(id: PointerId, slop: Float): Boolean {
    var went = Offset.Zero
    while (true) {
        // A pointer missing from the event ends the wait as not sideways.
        val change = awaitPointerEvent().changes.firstOrNull { it.id == id } ?: return false
        if (!change.pressed) return false
        // Per-event deltas add up, so several small moves can pass the slop together; three 4px
        // steps pass a slop of 10.
        went += change.position - change.previousPosition
        // Movement exactly equal to slop keeps waiting; only going past it decides the direction.
        if (went.getDistance() > slop) {
            // Ties count as horizontal: with went = (5, 5) the x part is not strictly smaller, so
            // the drag is treated as sideways.
            if (abs(went.x) < abs(went.y)) return false
            // Only a sideways result consumes the change; a mostly vertical drag is returned
            // unconsumed for other handlers.
            change.consume()
            return true
        }
    }
}

/** The deck's selected beat-FX kind, read from echo slot 3 (default 7) and clamped to a valid index. */
fun echoKind(deck: Role, values: Map<Int, Float>): Int =
    (values[Control.echo(deck, 3)] ?: 7f).toInt().coerceIn(0, BeatFx.NAMES.size - 1)

/** Display label for a beat-FX kind; kinds 2 and 9 get fixed labels. */
fun fxLabel(kind: Int): String = when (kind) {
    2 -> "REPEAT"
    9 -> "VINYL"
    else -> BeatFx.NAMES[kind].uppercase()
}

/**
 * Bottom-sheet editor for one deck's beat FX: a picker for the kind and one for the length.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FxSheet(
    deck: Role,
    title: String,
    values: Map<Int, Float>,
    input: Input,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded: the sheet opens fully, not as a half-height strip.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Palette.surface1,
    ) {
        val tap = Control.echo(deck, 0)
        // echoKind clamps to the NAMES range, so selected always matches one of the options built
        // from those same indices.
        val kind = echoKind(deck, values)
        Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp).padding(bottom = 12.dp)) {
            Dim("$title FX", color = Palette.text, modifier = Modifier.padding(start = 4.dp, bottom = 6.dp))
            // The kinds scroll as a unit with the length, so a short screen doesn't clip them.
            Column(
                Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
            ) {
                // Kinds with a tap mode get an accent slot.
                SegmentedRow(
                    options = BeatFx.NAMES.indices.map { fxLabel(it) }, selected = kind,
                    accentSlot = when (BeatFx.tapModeOf(kind)) { 1 -> 0; 2 -> 1; 3 -> 2; else -> -1 },
                ) {
                    input.tap(tap, it.toFloat())
                }
                Spacer(Modifier.height(10.dp))
                SegmentedRow(options = BeatFx.GRID.map { Skin.fmt2(it) }, selected = BeatFx.gridIndex()) {
                    input.tap(Control.echo(deck, 3), it.toFloat())
                }
            }
        }
    }
}
