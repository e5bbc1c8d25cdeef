package com.brariria.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.link.Role
import kotlin.math.roundToInt

/** One deck's load fill. Level is 1..16; Sync is a PLL graphic that completes at level 16. */
@Composable
private fun ColumnScope.LoadRow(role: Role, state: DeskState) {
    val n = state.track[role]
    // Null and empty sync values both count as not synced.
    val synced = !state.sync[role].isNullOrEmpty()
    val active = n != null || synced
    // Sync has no stored number — model it to look right: the PLL lights up
    // level by level as it locks and reads a perfect 16 once it is committed.
    val animatedLevel by animateFloatAsState(
        targetValue = when {
            // A stored level wins over sync, so a deck with both a level and a sync shows its
            // number.
            n != null -> n.toFloat()
            synced -> if (state.syncing) SYNC_CHARGING else SYNC_LEVEL
            else -> 0f
        },
        animationSpec = tween(durationMillis = when {
            n != null -> LOAD_MOVE_MS
            state.syncing -> SYNC_CHARGE_MS
            else -> LOAD_SETTLE_MS
        }, easing = LinearEasing),
        label = "${role.name}.Load",
    )
    // "charging…" shows only while a sync is running and no stored level exists. Once a level is
    // stored, the number alone is shown.
    val charging = n == null && synced && state.syncing
    val charge = if (charging) "  charging…" else ""
    LoadMeter(
        role = role,
        value = animatedLevel,
        fraction = animatedLevel / LEVELS.toFloat(),
        right = when {
            n != null -> "$n / $LEVELS$charge"
            synced -> "$SYNC_LEVEL / $LEVELS$charge"
            else -> "— / $LEVELS"
        },
        active = active,
    )
}

// One load meter — 5 dp high, flat, square.
@Composable
private fun LoadMeter(role: Role?, value: Float, fraction: Float, right: String, active: Boolean) {
    val p = Palette
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        // The level number leads, so it sits under the heading it belongs to.
        Row {
            Text(
                right,
                style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
                color = if (active) p.text2 else p.text3,
                modifier = Modifier.weight(1f),
            )
        }
        Canvas(modifier = Modifier.fillMaxWidth().height(5.dp)) {
            // The track background is always drawn, so an inactive meter still shows an empty bar.
            drawRect(p.surface3)
            if (active) {
                // The fill uses the deck's colour at 30% alpha. With no role it falls back to a
                // dimmed neutral colour.
                if (role != null) drawRect(p.role(role).copy(alpha = 0.3f), size = Size(size.width * fraction.coerceIn(0f, 1f), size.height))
                else drawRect(p.text3.copy(alpha = 0.45f), size = Size(size.width * fraction.coerceIn(0f, 1f), size.height))
            }
        }
        Row {
            Text(
                right,
                style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
                color = if (active) p.text2 else p.text3,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/** Two LEVEL boxes — the numeric inc/dec. Dimmed and inert for the unassigned gesture deck. */
@Composable
private fun LevelSteppers(engine: EngineClient, role: Role, n: Int, enabled: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        // The "−" box passes LEVELS - 1 as otherEnd. With n=16 its target is 15, and a tap
        // sends 15.
        LevelBox("−", n - 1, LEVELS - 1, enabled) { engine.deckLevel(role, it) }
        // Both boxes step one level from n. The "+" box reads n+1 against an otherEnd of 1, so at
        // n=16 the target is 17, out of range, and the box is dimmed.
        LevelBox("+", n + 1, 1, enabled) { engine.deckLevel(role, it) }
    }
}

// One LEVEL box. Out of range it stays but is dimmed, so the two boxes never
// change width at the ends of the range.
@Composable
private fun LevelBox(label: String, target: Int, otherEnd: Int, enabled: Boolean, send: (Int) -> Unit) {
    val p = Palette
    // Targets of 0 and LEVELS + 1 fall outside this range. At those ends the box keeps its width
    // but is dimmed and takes no clicks.
    val inRange = target in 1..LEVELS
    val live = enabled && inRange
    Box(
        modifier = Modifier
            .width(30.dp)
            .height(12.dp)
            .background(p.surface2)
            .border(1.dp, p.line)
            .then(
                if (live) Modifier.clickable { send(target) }
                else Modifier
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
            color = if (live) p.text2 else p.text3,
            modifier = Modifier.alpha(if (live) 1f else 0.4f),
        )
    }
}
