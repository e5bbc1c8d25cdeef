/*
 * Encodes and parses the calibration messages as space-separated text. Each message type has a
 * text() writer and a parse function that reads it back. namesSig hashes the output names in
 * order, so a Play can be refused when a device's list has changed since the plan.
 */
package com.brariria.link

/**
 * The text of the calibration commands (7 start/check, 8 outputs, 9 plan, 10 slot, 11 play,
 * 12 result, 13 trims). Numbers are separated by spaces; a name or label comes last so it may
 * hold spaces. Every parse gives null for text it can't read.
 */
object CalText {
    const val PLAN = 9

    /** One output playing on a device: its trim (µs), name and slack (ms, -9999 unknown). */
    data class Output(val trim: Int, val name: String, val slackMs: Int)

    /** One output a line: "trim slackMs name". */
    fun outputs(list: List<Output>): String =
        list.joinToString("\n") { "${it.trim} ${it.slackMs} ${it.name.replace('\n', ' ')}" }

    /**
     * Empty text is an empty list. Each line is split at most twice, so the name may hold spaces:
     * "250 -9999 Main out" gives trim 250, slack -9999 and the name "Main out". One bad number
     * makes the whole list null.
     */
    fun parseOutputs(text: String): List<Output>? {
        if (text.isEmpty()) return emptyList()
        return text.split('\n').map { line ->
            val p = line.split(' ', limit = 3)
            if (p.size < 3) return null
            Output(p[0].toIntOrNull() ?: return null, p[2], p[1].toIntOrNull() ?: return null)
        }
    }

    /** A signature of the names in order, so a play can tell whether the list still matches. */
    fun namesSig(list: List<Output>): Int = list.joinToString("\n") { it.name }.hashCode()

    /**
     * A round: chirps start at [due] (host µs; -1 busy, 0 nothing to play), [slots] of them
     * [spacing] 48 kHz frames apart; [left] outputs didn't fit. No spacing: the host's answer
     * carries no round.
     */
    data class Plan(val run: Int, val due: Long, val slots: Int, val left: Int = 0, val spacing: Int? = null) {
        // gap is 0 when the answer carries no spacing.
        val gap: Int get() = spacing ?: 0
        // Spacing is appended only when present, giving the four or five numbers parsePlan
        // accepts: "3 1000 2 0 4800".
        fun text(): String = "$run $due $slots $left" + (spacing?.let { " $it" } ?: "")
    }

    /** What the listener needs to know of slot [slot]: the output's trim (µs), label and slack (ms). */
    data class Slot(val run: Int, val slot: Int, val trim: Int, val label: String, val slackMs: Int) {
        fun text(): String = "$run $slot $trim $slackMs $label"
    }

    /**
     * Tells an owner to chirp its outputs [base] until [base]+[count] from frame [start], [gap]
     * frames apart, if its list still has signature [sig].
     */
    data class Play(val run: Int, val base: Int, val count: Int, val start: Long, val sig: Int, val gap: Int) {
        /**
         * The names must be identical in order, and the list must hold at least count outputs.
         */
        fun matches(outs: List<Output>): Boolean = namesSig(outs) == sig && count <= outs.size
        fun text(): String = "$run $base $count $start $sig $gap"
    }

    /** New trims (µs) by slot, or by the owner's own output index once the host passed them on. */
    data class Trims(val run: Int, val trims: Map<Int, Int>) {
        /**
         * Run 5 with trims {0: 120, 1: -40} gives "5 0:120 1:-40"; an empty map gives just "5".
         */
        fun text(): String = "$run" + trims.entries.joinToString("") { " ${it.key}:${it.value}" }
    }

    fun plan(text: String): Plan? = parsePlan(text)

    fun parsePlan(text: String): Plan? {
        val p = numbers(text) ?: return null
        if (p.size !in 4..5) return null
        return Plan(p[0].toInt(), p[1], p[2].toInt(), p[3].toInt(), p.getOrNull(4)?.toInt())
    }

    fun parseSlot(text: String): Slot? {
        // The text is split at most four times, so the label keeps its spaces; the fields are run,
        // slot, trim, slack, label.
        val p = text.split(' ', limit = 5)
        if (p.size < 5) return null
        return Slot(p[0].toIntOrNull() ?: return null, p[1].toIntOrNull() ?: return null,
            p[2].toIntOrNull() ?: return null, p[4], p[3].toIntOrNull() ?: return null)
    }

    fun parsePlay(text: String): Play? {
        val p = numbers(text) ?: return null
        if (p.size != 6) return null
        return Play(p[0].toInt(), p[1].toInt(), p[2].toInt(), p[3], p[4].toInt(), p[5].toInt())
    }

    fun parseTrims(text: String): Trims? {
        val p = text.split(' ')
        // If the first word isn't an integer, the whole parse is null.
        val run = p[0].toIntOrNull() ?: return null
        val trims = LinkedHashMap<Int, Int>()
        for (pair in p.drop(1)) {
            // Each further word must be exactly key:value, so "0:12:3" rejects the whole message.
            val (k, v) = pair.split(':').takeIf { it.size == 2 } ?: return null
            trims[k.toIntOrNull() ?: return null] = v.toIntOrNull() ?: return null
        }
        return Trims(run, trims)
    }

    /**
     * Any non-number rejects the text, including the empty word that a double space leaves.
     */
    private fun numbers(text: String): List<Long>? =
        text.split(' ').map { it.toLongOrNull() ?: return null }
}
