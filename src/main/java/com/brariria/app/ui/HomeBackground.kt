package com.brariria.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

// The start-screen background: three abstract scenes (mosaic, platters, pulse) drawn
// in turn, each for SCENE seconds, dissolving into the next over its last FADE seconds.
// The drawing is clipped to the composable's bounds.

private const val BPM = 124f

/** Seconds per scene. */
private const val SCENE = 15f

/** Seconds at the end of a scene spent dissolving into the next. */
private const val FADE = 2f

// ~30 fps.
private const val FRAME_NANOS = 1_000_000_000L / 30

// How early a frame may arrive and still count as the next step.
private const val SLACK_NANOS = 4_000_000L

// How long the background keeps animating without a new touch.
private const val IDLE_NANOS = 180_000_000_000L // 3 min

// Time wraps here: a whole number of bars, scene cycles and platter turns, so the wrap
// is seamless.
private const val LOOP_SECONDS = 11160f

@Composable
fun HomeBackground(logo: () -> Offset?, touches: Int, modifier: Modifier = Modifier) {
    // Seeded at a random point of the loop so every launch opens somewhere different.
    val t = rememberSaveable { mutableFloatStateOf(Random.nextFloat() * LOOP_SECONDS) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // A new touch restarts the effect, which resets the idle timeout.
    LaunchedEffect(lifecycle, touches) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            var last = withFrameNanos { it }
            var idle = 0L
            while (idle < IDLE_NANOS) {
                val now = withFrameNanos { it }
                val dt = now - last
                // Frames that arrive sooner than about 29 ms after the last accepted one are
                // skipped without advancing last, so their time is folded into the next accepted
                // step, capping updates near 30 per second.
                if (dt < FRAME_NANOS - SLACK_NANOS) continue
                last = now
                idle += dt
                // Wrapping at LOOP_SECONDS keeps the float small, so adding a 33 ms step does not
                // lose precision after hours of running.
                t.floatValue = (t.floatValue + dt / 1_000_000_000f) % LOOP_SECONDS
            }
        }
    }

    // Position of this canvas in the root, so the logo's root position can be made local.
    val origin = remember { arrayOf(Offset.Zero) }
    Canvas(
        modifier
            .graphicsLayer { clip = true }
            .onGloballyPositioned { origin[0] = it.positionInRoot() }
    ) {
        val s = t.floatValue
        val scene = floor(s / SCENE).toInt()
        val into = s - scene * SCENE
        // Zero until the last FADE seconds of a scene, then 0 to 1. For example, into = 14 gives
        // (14 - 13) / 2 = 0.5.
        val blend = ((into - (SCENE - FADE)) / FADE).coerceIn(0f, 1f)
        val fade = blend * blend * (3 - 2 * blend) // smoothstep

        // Uses the canvas centre while the logo position is unknown (null).
        val rings = logo()?.let { it - origin[0] } ?: Offset(size.width / 2, size.height / 2)
        // Once fade reaches 1 only the next scene is drawn, so the scene switch at the boundary
        // shows no jump.
        if (fade < 1f) drawScene(scene, s, 1f - fade, rings)
        if (fade > 0f) drawScene(scene + 1, s, fade, rings)
    }
}

/** One frame of one scene. */
private fun DrawScope.drawScene(scene: Int, s: Float, alpha: Float, logo: Offset) {
    // Folds a negative scene index into 0..2, since Kotlin's % keeps the sign of the dividend.
    when (((scene % 3) + 3) % 3) {
        0 -> mosaic(s, alpha)
        1 -> platters(s, alpha)
        else -> pulse(s, alpha, logo)
    }
}

private fun frac(x: Float) = x - floor(x)

/** Pseudo-random [0,1] from an integer, stable across frames. */
private fun hash(i: Int): Float {
    // Int multiplication overflows and wraps on purpose. The same i always yields the same value,
    // so pads and grooves keep their pattern from frame to frame.
    var h = i * 374761393 + 668265263
    h = (h xor (h ushr 13)) * 1274126177
    // The low 16 bits divided by 65535 give a value in [0, 1] inclusive.
    return ((h xor (h ushr 16)) and 0xFFFF) / 65535f
}

/** A grid of pads lit by two waves crossing in opposite directions once per bar. */
private fun DrawScope.mosaic(s: Float, alpha: Float) {
    // At 124 BPM in 4/4 one bar lasts 60 * 4 / 124 ≈ 1.94 s.
    val bar = s * BPM / 60f / 4f               // bar index
    val px = 26.dp.toPx()
    val gap = 4.dp.toPx()
    // One extra column and row so the grid always covers the canvas. The leftover is negative and
    // split evenly by ox and oy.
    val cols = (size.width / px).toInt() + 1
    val rows = (size.height / px).toInt() + 1
    // Centered, so the overflow is split between both edges.
    val ox = (size.width - cols * px) / 2
    val oy = (size.height - rows * px) / 2
    val r = CornerRadius(4.dp.toPx())

    for (row in 0 until rows) for (col in 0 until cols) {
        val x = (col + 0.5f) / cols              // 0 = left, 1 = right
        // Bends the wavefront away from the middle row and jitters it per pad.
        val bend = abs((row + 0.5f) / rows - 0.5f) * 0.3f + (hash(col * 131 + row) - 0.5f) * 0.12f
        val atrest = Palette.surface1

        // Each wave is brightest when the fractional phase passes 0 and decays as exp(-4f) over
        // the rest of the bar. The right wave is offset by half a bar and mirrored in x.
        val left = exp(-4f * frac(bar - x * 0.9f + bend))
        val right = exp(-4f * frac(bar + 0.5f - (1f - x) * 0.9f + bend))

        val hot = maxOf(left, right)
        val color = lerp(atrest, if (left > right) Palette.deckA else Palette.deckB, hot * 0.45f)
        drawRoundRect(
            color.copy(alpha = alpha),
            Offset(ox + col * px + gap / 2, oy + row * px + gap / 2),
            Size(px - gap, px - gap),
            cornerRadius = r,
        )
    }
}

/** Two records off opposite corners, turning in opposite directions once every 12 seconds. */
private fun DrawScope.platters(s: Float, alpha: Float) {
    // One full turn per 12 s. 11160 is 930 turns, so the loop wrap does not jump.
    val spin = s / 12f * 360f
    val w = size.width
    val h = size.height

    platter(Offset(-w * 0.18f, h * 0.16f), w * 0.82f, Palette.deckA, spin, 1, alpha)
    platter(Offset(w * 1.18f, h * 0.84f), w * 0.82f, Palette.deckB, -spin, 2, alpha)
}

private fun DrawScope.platter(c: Offset, radius: Float, color: Color, spin: Float, seed: Int, alpha: Float) {
    val groove = 5.dp.toPx()
    val arc = Stroke(1.5f.dp.toPx(), cap = StrokeCap.Round)
    rotate(spin, pivot = c) {
        // Grooves: rings of arcs, each a different length and phase around the centre.
        var i = 0; var r = radius * 0.32f
        while (r < radius * .9f) {
            val sweep = 40f + hash(seed * 557 + i) * 200f
            val color = color.copy(alpha = (0.12f + 0.2f * hash(seed * 31 + i)) * alpha)
            drawArc(
                color,
                startAngle = hash(seed * 997 + i) * 360f,
                sweepAngle = sweep, useCenter = false,
                topLeft = c - Offset(r, r), size = Size(r * 2, r * 2), style = arc,
            )
            r += groove
            i++
        }
        // A ring of dots near the edge, every sixth one brighter, and a needle-like line.
        val ticks = 72
        val r2 = radius * 0.96f
        for (k in 0 until ticks) {
            val ang = k * 2 * Math.PI / ticks
            val strong = k % 6 == 0
            val at = Offset(c.x + (r2 * cos(ang)).toFloat(), c.y + (r2 * sin(ang)).toFloat())
            drawCircle(color.copy(alpha = (if (strong) .35f else .14f) * alpha), 2.dp.toPx(), at)
        }
        drawLine(color.copy(alpha = .55f * alpha),
            Offset(c.x + radius * .34f, c.y), Offset(c.x + radius * .9f, c.y), strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
    }
    // Outer rim, drawn outside the rotation.
    drawCircle(color.copy(alpha = .22f * alpha), radius, c, style = Stroke(1.dp.toPx()))
}

/** Rings expanding from [heart], one born per bar in alternating deck colours, relighting
 * a dot field as they pass. */
private fun DrawScope.pulse(s: Float, alpha: Float, heart: Offset) {
    val bar = s * BPM / 60f / 4f

    val reach = hypot(size.width, size.height) * 0.8f
    // p runs 0 to 1/3 per bar, so the three rings sit a third of reach apart. A ring born this bar
    // takes three bars to reach full reach, fading linearly via a1, a2, a3.
    val p = frac(bar) / 3                        // each ring lives 3 bars
    val r1 = p * reach
    val r2 = (p + 1f / 3) * reach
    val r3 = (p + 2f / 3) * reach
    val a1 = 1 - p
    // a2 and a3 stay within 0..2/3 and 0..1/3, so older rings are always dimmer.
    val a2 = a1 - 1f / 3
    val a3 = a1 - 2f / 3
    val bornBar = floor(bar).toInt()

    val step = 24.dp.toPx()
    val dot = 1.5f.dp.toPx()
    val spread = 16.dp.toPx()
    // The remainder is halved so the dot grid is centred with equal margins.
    var y = size.height % step / 2
    while (y < size.height) {
        var x = size.width % step / 2
        while (x < size.width) {
            val dist = sqrt((x - heart.x) * (x - heart.x) + (y - heart.y) * (y - heart.y))
            val glow1 = exp(-abs(dist - r1) / spread) * a1
            val glow2 = exp(-abs(dist - r2) / spread) * a2
            val glow3 = exp(-abs(dist - r3) / spread) * a3
            val glow = maxOf(glow1, maxOf(glow2, glow3))
            // Colour follows whichever ring gives the strongest glow. r1 and ringColor(bornBar)
            // belong to the ring born this bar, older rings to earlier bars.
            val cs = if (glow == glow1) ringColor(bornBar) else if (glow == glow2) ringColor(bornBar - 1) else ringColor(bornBar - 2)
            val surface = lerp(Palette.surface3, cs, glow)
            drawCircle(surface.copy(alpha = alpha), dot * (1f + glow), Offset(x, y))
            x += step
        }
        y += step
    }

    val line = Stroke(2.dp.toPx())
    drawCircle(ringColor(bornBar).copy(alpha = 0.35f * a1 * a1 * alpha), r1, heart, style = line)
    drawCircle(ringColor(bornBar - 1).copy(alpha = 0.35f * a2 * a2 * alpha), r2, heart, style = line)
    drawCircle(ringColor(bornBar - 2).copy(alpha = 0.35f * a3 * a3 * alpha), r3, heart, style = line)
}

/**
 * floorMod keeps the alternation correct for negative bars (bornBar - 2 when bar < 2).
 */
private fun ringColor(bar: Int) = if (Math.floorMod(bar, 2) == 0) Palette.deckA else Palette.deckB
