package com.brariria.app.ui

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.skiaPaint
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.link.DeckView
import com.brariria.link.Role
import com.brariria.link.systemMicros
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.sin
import org.jetbrains.skia.FilterBlurMode
import org.jetbrains.skia.MaskFilter
import org.jetbrains.skia.PaintMode

/** Rainbow loop (red · amber · yellow · green · blue · violet · pink, back to red).
 *  OFF = the muted tones; ON = the more saturated ones. */
private val autoRainbow = listOf(
    Color(0xFFC57777), Color(0xFFC0A76C), Color(0xFFBFBB7E),
    Color(0xFF67A481), Color(0xFF6C99C0), Color(0xFF9D95D2), Color(0xFFCE8DAC), Color(0xFFC57777),
).map { it.toArgb() }.toIntArray()
private val autoRainbowOn = listOf(
    Color(0xFFD86363), Color(0xFFD5AF57), Color(0xFFD0C96D),
    Color(0xFF58B37F), Color(0xFF579BD5), Color(0xFF9286E1), Color(0xFFDE7CAC), Color(0xFFD86363),
).map { it.toArgb() }.toIntArray()

private const val ON_TURN_MS = 3000f      // one full turn while ON
private const val HOVER_TURN_MS = 1500f    // one full turn while hovered
private const val BREATHE_MS = 2000f       // glow breathing cycle (no beat)
private const val SWEEP_STOPS = 48        // gradient resolution

/** Fractional beat position of the leading playing deck: 0 on the beat, rising
 *  toward 1 just before the next. null = no playing deck with a known BPM. */
fun beatPhase(decks: Map<Role, DeckView>, next: String?, now: Long): Float? {
    // Among the playing decks, prefer the one that isn't the upcoming track.
    val lead = listOf(Role.DECK_A, Role.DECK_B).mapNotNull { decks[it] }
        .filter { it.playhead?.let { h -> h.playing && h.serial == it.track.serial } == true && (it.track.bpm ?: 0f) > 0f }
        .minByOrNull { if (it.track.title == next) 1 else 0 } ?: return null
    // Safe: the filter kept only decks whose playhead is non-null and whose bpm is above zero.
    val ph = lead.playhead!!
    // Position is measured from the track's first beat, so phase 0 lands on its beat grid; before
    // the first beat pos is negative and floor still yields a phase in [0, 1).
    val pos = ph.positionAt(now) - lead.track.firstBeatMs
    // One beat lasts 60000 / bpm ms, e.g. 120 BPM gives 500 ms, so 1250 ms past the first beat is
    // beat 2.5 and the phase is 0.5.
    val beat = pos / (60_000.0 / lead.track.bpm!!)
    return (beat - floor(beat)).toFloat()                                // 0 on the beat
}

@Composable
fun AutoMixButton(on: Boolean, beat: (Long) -> Float?, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)

    // Animations stay still when the animator duration scale is zero; read once.
    val context = LocalContext.current
    // Read once per composition; a later change to the setting is not seen until this leaves and
    // re-enters composition.
    val freeze = remember {
        Settings.Global.getFloat(
            context.contentResolver, "animator_duration_scale", 1f
        ) == 0f
    }

    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()

    // Presses nudge the gradient's rotation offset, which springs back on release.
    val spin = remember { Animatable(0f) }
    LaunchedEffect(source, freeze) {
        if (freeze) return@LaunchedEffect
        // Interactions other than press, release and cancel (such as hover) leave the offset
        // unchanged.
        source.interactions.collect { interaction ->
            val target = when (interaction) {
                is PressInteraction.Press -> 0.12f
                is PressInteraction.Release, is PressInteraction.Cancel -> 0f
                else -> return@collect
            }
            // Each press or release starts its own animation; animateTo cancels the running one,
            // so the latest target wins.
            launch {
                spin.animateTo(target, spring(
                    stiffness = if (target == 0f) Spring.StiffnessLow else Spring.StiffnessHigh,
                    dampingRatio = Spring.DampingRatioNoBouncy,
                ))
            }
        }
    }

    val spinning = !freeze && (on || hovered)
    // Per-frame clock, only while the gradient turns.
    val frame = remember { mutableLongStateOf(0L) }
    LaunchedEffect(spinning) {
        // Writing frame state invalidates the draw passes each frame; when spinning is false the
        // loop ends and the frame value stays put.
        while (spinning) withFrameMillis { frame.longValue = it }
    }
    // Latest beat lambda, sampled at draw time.
    val beatOf by rememberUpdatedState(beat)
    // Turn accumulator: integrates real frame deltas so a speed change never
    // jumps; read/written only inside draw callbacks.
    val turn = remember { Turn() }

    Box(
        modifier
            .semantics { contentDescription = "Auto mix" }
            // Outer glow (ON only): a blurred 4dp ring of the turning gradient,
            // drawn before the opaque background so only its outer half shows.
            .drawBehind {
                if (!on) return@drawBehind
                val now = frame.longValue
                val b = if (freeze) null else beatOf(systemMicros()) // null = no deck
                val alpha = if (freeze) 0.7f
                    else if (b != null) (0.15f + 0.8f * exp(-b * 4f))   // beat flash
                    else 0.675f + 0.225f * sin((now % BREATHE_MS.toLong()) / BREATHE_MS * 2 * PI.toFloat())
                // Both draw passes call angle() each frame; the second sees a zero delta because
                // turn.ms already equals now, so the angle advances once per frame.
                glow(sweep(angle(now, spinning, on, turn) + spin.value, on), alpha)
            }
            .background(Palette.surface2, shape)
            .toggleable(
                value = on,
                role = androidx.compose.ui.semantics.Role.Switch,
                interactionSource = source,
                indication = null,          // no ripple
                onValueChange = { onClick() },
            )
            // Border + inner wash.
            .drawBehind {
                val now = frame.longValue
                // The ring is inset by half its width, so the thicker 2dp ON border still stays
                // inside the bounds.
                val border = if (on) 2f.dp.toPx() else 1.5f.dp.toPx()
                val sweepB = sweep(angle(now, spinning, on, turn) + spin.value, on)
                val radius = 8.dp.toPx()
                // ON: a faint wash of the same gradient over the inside.
                if (on) {
                    drawRoundRect(sweepB, cornerRadius = CornerRadius(radius), alpha = 0.14f)
                }
                ring(sweepB, border, radius)
                // Beat flash: a white ring on the beat, fading over the beat.
                if (on && !freeze) {
                    val ph = beatOf(systemMicros())
                    if (ph != null) ring(SolidColor(Color.White), border, radius, alpha = 0.4f * exp(-ph * 6f))
                }
            }
            .padding(horizontal = 14.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "AUTO MIX",
            color = if (on || hovered) Palette.text else Palette.text2,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
        )
    }
}

/** The gradient's turn: the angle reached and the frame time it was reached at (0 while still). */
private class Turn {
    var ms = 0L
    var deg = 0f
}

/** Current angle at time [ms], integrated from frame deltas so a speed change
 *  never jumps. Keeps the last angle while not moving. */
private fun angle(ms: Long, moving: Boolean, on: Boolean, turn: Turn): Float {
    // Resetting turn.ms marks the next moving frame as a first frame, while turn.deg is kept so
    // motion resumes from the last angle.
    if (!moving) { turn.ms = 0L; return turn.deg }
    val dt = ms - turn.ms
    // A first frame after a stop (turn.ms reset to 0) or a gap over 100 ms adds no angle, so a
    // resume or a stall never makes the gradient leap; negative deltas are dropped the same way.
    val safeDt = if (turn.ms == 0L || dt !in 0L..100L) 0L else dt   // first frame or stalled frames
    turn.deg = (turn.deg + (safeDt / (if (on) ON_TURN_MS else HOVER_TURN_MS)) * 360f) % 360f
    turn.ms = ms
    return turn.deg
}

/** Rainbow sweep gradient turned by [deg]; at 0° the first colour sits at the top. */
private fun DrawScope.sweep(deg: Float, on: Boolean): Brush {
    val c = (if (on) autoRainbowOn else autoRainbow).map { Color(it) }
    // Shifts so 0° puts the first colour at the top: sweep gradients start at 3 o'clock, so
    // subtract 90°. Double modulo keeps the shift in [0, 1) for negative input, e.g. deg 0 gives
    // (-0.25 % 1 + 1) % 1 = 0.75.
    val shift = ((deg - 90f) / 360f % 1f + 1f) % 1f
    return Brush.sweepGradient(
        *(0..SWEEP_STOPS).map { i -> val t = i / SWEEP_STOPS.toFloat(); t to colorAt(c, ((t - shift) % 1f + 1f) % 1f) }.toTypedArray(),
        center = center,
    )
}

/** Colour at t in [0, 1], interpolated along [c]. */
private fun colorAt(c: List<Color>, t: Float): Color {
    val x = t * (c.size - 1)
    // Clamping to size - 2 keeps c[i + 1] in range at t = 1, where x equals size - 1 exactly; then
    // x - i is 1 and the last colour is returned.
    val i = x.toInt().coerceAtMost(c.size - 2)
    return lerp(c[i], c[i + 1], x - i)
}

/** A rounded-rect stroke of width [w], inset so it stays inside the bounds. */
private fun DrawScope.ring(brush: Brush, w: Float, r: Float, alpha: Float = 1f) = drawRoundRect(
    brush, topLeft = Offset(w / 2, w / 2), size = Size(size.width - w, size.height - w),
    cornerRadius = CornerRadius(r - w / 2), alpha = alpha.coerceIn(0f, 1f), style = Stroke(w),
)

/** Soft outer halo: a 4dp stroke of [brush] blurred with a Skia mask filter. */
private fun DrawScope.glow(brush: Brush, alpha: Float) {
    if (alpha <= 0f) return
    val r = 8.dp.toPx()                           // tracks the button radius
    drawIntoCanvas { c ->
        val paint = Paint().also {
            // Alpha is clamped because the beat and breathing formulas are not strictly bounded to
            // [0, 1].
            brush.applyTo(this.size, it, alpha.coerceIn(0f, 1f))
        }
        val sp = paint.skiaPaint
        sp.isAntiAlias = true
        sp.mode = PaintMode.STROKE
        sp.strokeWidth = 4.dp.toPx()
        // Blur radius converted to sigma.
        sp.maskFilter = MaskFilter
            .makeBlur(FilterBlurMode.NORMAL, 6.dp.toPx() * 0.57735f + 0.5f)
        // The stroke is centred on the bounds, so half the blurred ring spills outside the button.
        c.drawRoundRect(0f, 0f, size.width, size.height, r, r, paint)
    }
}
