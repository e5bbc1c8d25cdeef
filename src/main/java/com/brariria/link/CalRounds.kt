/*
 * Collects each round's microphone arrivals per slot and turns them into trims. Call add with a
 * round's arrivals, then solve for the new trims. Arrivals in later rounds already include those
 * trims, because add subtracts the current trims. Another round runs while fewer than three have
 * been made, at least two slots were heard and the spread stays above 1000 µs. expected predicts
 * where the listener should look next.
 */
package com.brariria.link

/**
 * The rounds of one line-up. Arrivals are µs after each slot's place in a round; an output's
 * lag in effect is its slack plus its trim. Trims are µs; the latest output keeps 0 and the
 * others wait for it.
 */
class CalRounds(initialTrims: List<Int>) {
    val slots: Int = initialTrims.size
    /**
     * before keeps the initial trims; only trims is rewritten.
     */
    val before: IntArray = initialTrims.toIntArray()
    val trims: IntArray = initialTrims.toIntArray()
    var rounds = 0
        private set

    /** Per slot: the arrival less its trim, from the latest round that heard it. */
    private val own = arrayOfNulls<Long>(slots)

    /** Per slot: the arrival less its slack and trim, what the path to the microphone adds. */
    private val rest = arrayOfNulls<Long>(slots)

    val heardAny: Int get() = own.count { it != null }

    /** How far apart the outputs heard in the latest round arrived, µs. */
    var spread: Long? = null
        private set

    /** Where slot [k] should be heard next, µs after its place; null before anything was heard. */
    fun expected(k: Int, slack: Int): Number? {
        // An unheard slot falls back to the average of the others' rest. With rest values of 1000
        // and 3000, slack 500 and trim 200, the answer is 2700.
        val r = rest[k] ?: rest.filterNotNull().takeIf { it.isNotEmpty() }?.average()?.toLong() ?: return null
        return r + slack + trims[k]
    }

    fun add(arrivalsUs: List<Long?>, slack: List<Int>) {
        rounds++
        val heard = ArrayList<Long>()
        for (k in 0 until slots) {
            // A slot with no arrival keeps its values from an earlier round.
            val a = arrivalsUs.getOrNull(k) ?: continue
            own[k] = a - trims[k]
            rest[k] = a - trims[k] - slack[k]
            heard += a
        }
        // Arrivals of 12000 and 12800 give a spread of 800. With fewer than two arrivals the
        // spread is null.
        spread = if (heard.size >= 2) heard.max() - heard.min() else null
    }

    /** New trims for the slots heard, which later rounds are measured against. */
    fun solve(slack: List<Int>): Map<Int, Int> {
        val latest = own.filterNotNull().maxOrNull() ?: return emptyMap()
        val out = LinkedHashMap<Int, Int>()
        for (k in 0 until slots) {
            val o = own[k] ?: continue
            // Each trim delays its slot to the latest one, clamped to ±300000 µs: own values of
            // 10000 and 12500 give trims of 2500 and 0.
            trims[k] = (latest - o).coerceIn(-MAX_TRIM, MAX_TRIM).toInt()
            out[k] = trims[k]
        }
        return out
    }

    /** Whether another round should check the trims: still apart and rounds left. */
    fun again(): Boolean = rounds < MAX_ROUNDS && heardAny >= 2 && (spread ?: 0L) > CLOSE_US

    fun wasHeard(k: Int): Boolean = own.getOrNull(k) != null

    private companion object {
        const val MAX_ROUNDS = 3
        const val CLOSE_US = 1_000L
        const val MAX_TRIM = 300_000L
    }
}
