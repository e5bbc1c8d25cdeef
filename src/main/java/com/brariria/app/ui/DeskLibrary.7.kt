package com.brariria.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.brariria.link.Role
import kotlin.math.roundToInt

/**
 * One or two digits then a single A or B in either case, matching the whole string; "8a" parses as
 * (8, "A"), while "13A" also matches because the range is not checked.
 */
private val CAMELOT = Regex("^(\\d{1,2})([ABab])$")

/** Camelot position / letter of a key like "8A", or null if it can't be parsed. */
private fun keysFitParse(k: String): Pair<Int, String>? =
    CAMELOT.find(k.trim())?.let { it.groupValues[1].toInt() to it.groupValues[2].uppercase() }

/** Drops the load target of [deck] / [part] once its composable leaves the composition. */
private fun DisposableEffectScope.loadTargetOnDispose(deck: Role, part: Int): DisposableEffectResult =
    onDispose { LoadDrag.targets.remove(deck to part) }

/** Records the root bounds of the load target of [deck] / [part]. */
private fun recordLoadTarget(deck: Role, part: Int, coordinates: LayoutCoordinates) {
    // Keyed by deck and part, so re-recording the same target overwrites its bounds rather than
    // adding a duplicate.
    LoadDrag.targets[deck to part] = coordinates.boundsInRoot()
}

/** Highlights every load target of the deck [over], shifted from root space into the layer at [origin]. */
private fun DrawScope.drawLoadTargets(over: Role?, color: Color, origin: Offset) {
    LoadDrag.targets.forEach { (key, r) ->
        if (key.first == over) {
            // Fill is a faint tint of the same color, drawn first so the dashed outline sits on
            // top.
            val c = color.copy(alpha = 0.12f)
            // Target bounds are in root coordinates, so subtracting the layer origin places them
            // inside this layer; without it the highlight would be offset by the layer's own
            // position.
            val ox = r.left - origin.x; val oy = r.top - origin.y
            drawRoundRect(color = c, topLeft = Offset(ox, oy), size = r.size, cornerRadius = CornerRadius(10.dp.toPx()))
            drawRoundRect(
                color = color, topLeft = Offset(ox, oy), size = r.size, cornerRadius = CornerRadius(10.dp.toPx()),
                style = Stroke(width = 2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(8.dp.toPx(), 6.dp.toPx())))
            )
        }
    }
}

/** Position of the drag ghost: the pointer, relative to the layer at [origin], nudged right and down. */
private fun loadDragGhostOffset(origin: Offset, density: Density): IntOffset =
    with(density) { IntOffset((LoadDrag.at.x - origin.x + 12.dp.toPx()).roundToInt(), (LoadDrag.at.y - origin.y + 8.dp.toPx()).roundToInt()) }
