/*
 * Turns per-output latency needs into one output delay and smooths its falls; NeedMeter turns
 * wire-time samples into one need per window. Callers roll a meter each window and pass the needs
 * to update(), which raises the delay at once and lowers it only after a hold.
 */
package com.brariria.link

/**
 * The output delay (µs) that lines every output up with the slowest one. Each [Need] is an
 * output's latency plus how much [Need.earlier] it is set to play; the driver output is delayed
 * by what the slowest need exceeds it, at most [cap]. A rise applies at once, so no output runs
 * short; a fall waits until the lower target has held for [HOLD_US], so the delay does not jitter.
 */
class LineUp private constructor(delay: Long) {
    data class Need(val latency: Long, val earlier: Long = 0L)

    val cap: Long = CAP_US

    @Volatile
    var delay: Long = delay
        private set

    private var lowerSince = -1L

    /** The new target delay for [needs] at [nowUs], the driver output's latency being [driverUs]. */
    @Synchronized
    fun update(nowUs: Long, driverUs: Long, needs: List<Need>): Long {
        // The target is the largest latency plus earlier, less the driver's latency, clamped to
        // 0..1 s. Needs of 120 ms and of 80+30 ms with a 40 ms driver give 80 ms.
        val target = target(driverUs, needs)
        if (target >= delay) {
            delay = target; lowerSince = -1L
        } else if (lowerSince < 0L) {
            // The hold counts from the first update below the delay. A lower target that changes
            // meanwhile does not restart it; only a target at or above the delay does.
            lowerSince = nowUs
        } else if (nowUs - lowerSince >= HOLD_US) {
            delay = target; lowerSince = -1L
        }
        return delay
    }

    companion object {
        const val CAP_US = 1_000_000L
        const val HOLD_US = 3_000_000L

        private fun target(driverUs: Long, needs: List<Need>): Long =
            ((needs.maxOfOrNull { it.latency + it.earlier } ?: 0L) - driverUs).coerceIn(0L, CAP_US)

        /** A line-up starting at the delay [needs] ask of a driver output of latency [driverUs]. */
        fun spread(needs: List<Need>, driverUs: Long): LineUp = LineUp(target(driverUs, needs))
    }
}

/**
 * Wire-time samples (µs) of one window; [roll] gives the window's estimate and starts a new one.
 * The estimate is the 95th percentile, so a rare straggler does not raise the whole line-up.
 */
class NeedMeter {
    private val samples = ArrayList<Long>()

    fun add(sampleUs: Long) { samples.add(sampleUs) }

    fun roll(): Long? {
        if (samples.isEmpty()) return null
        samples.sort()
        // The index (n-1)*95/100 rounds down, so 20 samples give index 18, the second largest; a
        // single sample is returned as it is.
        val v = samples[(samples.size - 1) * 95 / 100]
        samples.clear()
        return v
    }

    fun clear() = samples.clear()
}
