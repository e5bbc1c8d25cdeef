package com.brariria.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import com.brariria.link.Role
import kotlin.math.max

/**
 * Stacks an optional wave (first child, when [wave] is set) above the panels.
 * The wave takes the height the panels leave free up to [least], kept between
 * WAVE_LEAST and WAVE_MOST; the column is never shorter than [least].
 */
@Composable
private fun BoothColumn(
    least: Dp,
    wave: Boolean,
    content: @Composable () -> Unit,
) {
    val policy = remember(least, wave) {
        MeasurePolicy { measurables, constraints ->
            val width = constraints.maxWidth
            val gap = GAP.roundToPx()
            // When wave is set, the first child is the wave and the second holds the panels.
            val waveM = if (wave) measurables.first() else null
            val panelM = measurables.getOrNull(if (wave) 1 else 0)
            // Panels get only a width cap and no height cap, so their natural height decides how
            // much room the wave gets.
            val panels = panelM?.measure(Constraints(maxWidth = width))
            // A negative least is treated as zero.
            val leastPx = max(0, least.roundToPx())
            // Example: least 400px, panels 300px, gap 8px gives 92px, then clamped to
            // WAVE_LEAST..WAVE_MOST. With no panels the wave fills least, but never less than
            // WAVE_LEAST.
            val waveH = when {
                waveM == null -> 0
                panels == null -> max(leastPx, WAVE_LEAST.roundToPx())
                else -> (leastPx - panels.height - gap)
                    .coerceIn(WAVE_LEAST.roundToPx(), WAVE_MOST.roundToPx())
            }
            val waveP = waveM?.measure(Constraints.fixed(width, waveH))
            // The gap counts only when both wave and panels are placed.
            val used = waveH + (panels?.height ?: 0) + if (waveP != null && panels != null) gap else 0
            layout(width, max(leastPx, used)) {
                waveP?.place(0, 0)
                panels?.place(0, if (waveP != null) waveH + gap else 0)
            }
        }
    }
    Layout(content = content, measurePolicy = policy)
}

/**
 * Lays out one panel per role in equal-width slots, separated by GAP.
 */
@Composable
private fun PanelRow(roles: List<Role>, page: @Composable (Role) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxSize()) {
            roles.forEachIndexed { i, role ->
                Box(
                    Modifier.fillMaxHeight().weight(1f),
                    contentAlignment = Alignment.Center,
                ) { Column(Modifier.fillMaxHeight()) { page(role) } }
                // The gap goes only between slots, never after the last.
                if (i != roles.lastIndex) Spacer(Modifier.width(GAP))
            }
        }
    }
}
