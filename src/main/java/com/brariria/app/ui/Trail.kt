package com.brariria.app.ui

import com.brariria.link.systemMicros
import kotlin.math.PI
import kotlin.math.ceil

/** RECORDS RECENT TURNS AND DRAWS THEM BACK AS A FEW TRAILING GHOSTS. */
internal class Trail {
    private val at = LongArray(SIZE)
    private val turned = FloatArray(SIZE)
    private var head = 0
    private var count = 0
    private var last = Float.NaN
    private val shown = Ghosts(FloatArray(MOST))

    /** GHOST ANGLES TO DRAW NOW; EMPTY WHEN SLOW OR PAUSED. */
    fun ghosts(angle: Float, clock: Long, velocity: Float, steady: Boolean = false): Ghosts {
        // A NEW ANGLE WITHOUT A NEWER CLOCK IS STAMPED WITH THE SYSTEM TIME INSTEAD.
        val now = if (count != 0 && clock <= at[head] && angle != last) systemMicros() else clock
        // The jump is the raw angle change since the last call; the first call has none.
        var jump = if (last.isNaN()) 0f else (angle - last) % (2 * PI).toFloat()
        // WRAP THE JUMP INTO -π..π.
        if (jump > PI) jump -= (2 * PI).toFloat()
        if (jump < -PI) jump += (2 * PI).toFloat()
        // TURN EXPECTED FROM THE VELOCITY SINCE THE LAST SAMPLE.
        val expected = if (count == 0) 0f
            else (velocity * TWO_TURN * (now - at[head]) / 1_000_000).toFloat()
        // A JUMP OVER A QUARTER TURN, OR AWAY FROM THE EXPECTED TURN WHILE STEADY, RESTARTS THE HISTORY.
        val away = kotlin.math.abs(jump) > TURN || steady && kotlin.math.abs(jump - expected) > JUMP
        if (away) count = 0
        // A restart takes the raw angle as the turn; otherwise the jump is added, so the turn
        // accumulates past full circles.
        val u = if (count == 0) angle else turned[head] + jump
        // A SAMPLE AT AN EQUAL CLOCK REPLACES THE ONE ALREADY THERE INSTEAD OF APPENDING A DUPLICATE.
        if (count == 0 || now > at[head]) {
            // The ring keeps the newest SIZE samples; once full, each append overwrites the
            // oldest.
            head = (head + 1) % SIZE
            count = minOf(count + 1, SIZE)
            at[head] = now
        }
        turned[head] = u
        last = angle
        // NO GHOSTS WHILE NEARLY STILL.
        val pace = kotlin.math.abs(velocity)
        if (pace < MOVING) { shown.size = 0; return shown }
        // TRAIL WIDTH IN DEGREES GROWS WITH SPEED, CAPPED, BUT NEVER UNDER THE FLOOR.
        val span = maxOf(minOf(pace * 27f, CLAMP), pace * FLOOR)
        // HOW FAR BACK THE TRAIL REACHES (µs).
        val splay = (span / (pace * 360f) * 1e6).toLong()
        // The count is clamped to 8..24 even when span/STEP is smaller; 8.1 gives 5, raised to 8.
        val most = ceil(span / STEP).toInt().coerceIn(STABLE, MOST)
        // EACH COPY SHOWS THE TURN AT AN EARLIER MOMENT, RELATIVE TO NOW.
        for (k in 0 until most) shown.angles[k] = angle + turnedAt(now - splay * (k + 1) / most) - u
        shown.size = most
        shown.fade = minOf(pace / FULL, 1f)
        return shown
    }

    /** TURN AT CLOCK T, INTERPOLATED; TIMES BEFORE THE HISTORY RESOLVE TO THE OLDEST SAMPLE KEPT. */
    private fun turnedAt(t: Long): Float {
        for (j in 0 until count) {
            val i = (head - j + SIZE) % SIZE
            if (at[i] <= t) {
                if (j == 0) return turned[i]
                val n = (i + 1) % SIZE
                // The ratio is clamped to 0..1, and the denominator is kept at least 1.
                val f = ((t - at[i]).toFloat() / (at[n] - at[i]).coerceAtLeast(1L)).coerceIn(0f, 1f)
                return turned[i] + (turned[n] - turned[i]) * f
            }
        }
        return turned[(head - count + 1 + SIZE) % SIZE]
    }

    /**
     * The returned object is reused on every call, so its contents change on the next call.
     */
    class Ghosts(val angles: FloatArray) { var size = 0; var fade = 0f }

    private companion object {
        private const val SIZE = 32
        private const val STABLE = 8
        private const val MOST = 24
        // DEGREES BETWEEN COPIES
        private const val STEP = 2.0f
        private const val CLAMP = 15f
        private const val FLOOR = 6f
        private const val MOVING = 0.02f
        private const val FULL = 0.30f
        private const val TURN = PI / 2
        private const val JUMP = 0.05f         // RAD
        private const val TWO_TURN = 2 * PI
    }
}
