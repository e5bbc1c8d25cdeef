/*
 * Maps the set's controls to packed integer ids and reads derived state out of a map of control
 * values. Callers build ids with id() and the mixer, deck and beat FX helpers, then query a
 * Map<Int, Float> snapshot with predicates such as heardOnMain, canLoad or fxPlaysOn; a missing
 * key falls back to a default, usually 0. trackGain and freshChannel return id-value pairs for the
 * caller to apply. The label helpers turn beat counts into text through beatsLabel.
 */
package com.brariria.link

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Control ids: a section (the role whose surface owns the control) and a code within it, packed
 * as section.wire * 256 + code, so the codes of one section are contiguous ids.
 *
 * Mixer codes: 1 crossfader -1..1, 2/3 auto-mix in/out times, 4 master, 5 auto gain, 8..11
 * crossfader assign per deck, 12 four decks, 13 pause all, 14 record; a 16-code channel block per
 * deck (A 16, B 32, C 48, D 96: 0..4 fader and EQ, 5 cue, 6 gain dB, 7 auto gain dB, 8..15 stems);
 * 64..95 stem levels; 112..127 four echo codes per deck (on, length index, level, kind).
 * Beat FX codes: 0..11 effect pads, 16 active mask, 17 beat index, 18 hold, 20..23 deck assign.
 */
object Control {
    /**
     * The code must stay within 0..255, because a larger code would spill into the section bits.
     * For example, a section whose wire is 2 with code 4 gives 2 * 256 + 4 = 516, and code(516)
     * gives 4 back.
     */
    fun id(section: Role, code: Int): Int = (section.wire shl 8) or code
    /**
     * Null when the upper bits name no known role.
     */
    fun section(id: Int): Role? = Role.fromWire(id shr 8)
    fun code(id: Int): Int = id and 0xFF

    const val TIME_IN = 2
    const val TIME_OUT = 3
    const val FOUR_DECKS = 12
    private const val CROSSFADER = 1
    private const val AUTO_GAIN = 5
    private const val XF_ASSIGN = 8
    private const val STEM_LEVEL = 64
    private const val ECHO = 112
    /**
     * Block starts in deck order A, B, C, D. D starts at 96 because 64..95 hold the stem levels.
     */
    private val CHANNELS = intArrayOf(16, 32, 48, 96)

    // ---- mixer ----

    /** First code of the deck's channel block on the mixer. */
    fun channel(deck: Role): Int = CHANNELS[deck.deckIndex]

    /** The deck and offset 0..15 of a mixer channel code, or null. */
    fun channelOf(code: Int): Pair<Role, Int>? {
        // For example, code 50 is offset 2 of C's block at 48. Code 70 falls in the stem levels
        // and matches no block, so the result is null.
        for (i in CHANNELS.indices) if (code - CHANNELS[i] in 0 until 16) return Role.deck(i) to code - CHANNELS[i]
        return null
    }

    /**
     * Offsets 8..15 of a channel block are stems, and 0..7 are fader, EQ, cue and gain.
     */
    fun isStem(offset: Int): Boolean = offset in 8 until 16

    /**
     * Codes 8..11, one for each deck index.
     */
    fun xfAssign(deck: Role): Int = XF_ASSIGN + deck.deckIndex
    fun isXfAssign(code: Int): Boolean = code in XF_ASSIGN until XF_ASSIGN + 4

    /** The crossfader side a deck starts on: -1 for A and C, 1 for B and D. */
    fun startSide(deck: Role): Float = if (deck.leftSide) -1f else 1f

    /**
     * Eight codes per deck, so stem should be 0..7. Deck index 1 with stem 3 gives 64 + 8 + 3 =
     * 75.
     */
    fun stemLevel(deck: Role, stem: Int): Int = STEM_LEVEL + 8 * deck.deckIndex + stem
    fun isStemLevel(code: Int): Boolean = code in STEM_LEVEL until STEM_LEVEL + 32

    /** Full id of echo control [k] of a deck: 0 on, 1 length index, 2 level, 3 kind. */
    fun echo(deck: Role, k: Int): Int = id(Role.MIXER, ECHO + 4 * deck.deckIndex + k)
    /**
     * Returns -1 outside 112..127. For example, code 121 is 9 past ECHO, so the offset is 9 % 4 =
     * 1, the length index.
     */
    fun echoOffset(code: Int): Int = if (code in ECHO until ECHO + 16) (code - ECHO) % 4 else -1
    /**
     * Does no range check, so call it only when echoOffset is not -1. Code 121 gives channel 9 / 4
     * = 2.
     */
    fun echoChannel(code: Int): Int = (code - ECHO) / 4

    val ECHO_BEATS: FloatArray = floatArrayOf(0.125f, 0.25f, 0.5f, 0.75f, 1f, 2f, 4f, 8f)
    /**
     * Out-of-range indices are clamped. Index 9 reads 8 beats and shows "8", and index 0 shows
     * "1/8".
     */
    fun echoLabel(index: Int): String = beatsLabel(ECHO_BEATS[index.coerceIn(0, ECHO_BEATS.size - 1)])

    /**
     * The test is strict, so 0.96 snaps to 1 and -0.97 to -1, while 0.95 stays 0.95.
     */
    fun snapCrossfader(v: Float): Float = if (abs(v) > 0.95f) (if (v > 0f) 1f else -1f) else v

    /**
     * A missing value counts as off, as in the two checks below.
     */
    fun paused(values: Map<Int, Float>): Boolean = (values[id(Role.MIXER, 13)] ?: 0f) != 0f
    fun recording(values: Map<Int, Float>): Boolean = (values[id(Role.MIXER, 14)] ?: 0f) != 0f
    fun fourDecks(values: Map<Int, Float>): Boolean = (values[id(Role.MIXER, FOUR_DECKS)] ?: 0f) != 0f

    /** Whether the deck reaches the main mix: its fader is up and the crossfader is not fully against it. */
    fun heardOnMain(deck: Role, values: Map<Int, Float>): Boolean {
        // A fader that is missing or at 0 means the deck is silent.
        if ((values[id(Role.MIXER, channel(deck))] ?: 0f) <= 0f) return false
        // With no assign value stored, the deck's start side is used. Side 0 feeds the main mix at
        // any crossfader position.
        val side = values[id(Role.MIXER, xfAssign(deck))] ?: startSide(deck)
        if (side == 0f) return true
        val x = values[id(Role.MIXER, CROSSFADER)] ?: 0f
        // Deck A sits on side -1. With the crossfader at 1 the product is -1, so A is not heard;
        // at 0.5 the product is -0.5, so A is heard.
        return x * side > -0.999f
    }

    /** Whether a track may be loaded: not while the deck plays on the main mix. */
    fun canLoad(deck: Role, values: Map<Int, Float>): Boolean =
        values[id(deck, 64)] != 1f || !heardOnMain(deck, values)

    /**
     * The gain for a track of loudness [lufs]: the auto point first, then, with auto gain on, the
     * channel gain set to it (dB, in half steps within ±12).
     */
    fun trackGain(deck: Role, lufs: Float?, values: Map<Int, Float>): List<Pair<Int, Float>> {
        // The gain is rounded to half dB. For example, -15 LUFS gives (-11 + 15) * 2 = 8, and 8 /
        // 2 = 4 dB. -6.3 LUFS gives -9.4, which rounds to -9 and becomes -4.5 dB. -40 LUFS gives
        // 29, which is clamped to 12. Unknown loudness gives 0.
        val auto = lufs?.let { ((TARGET_LUFS - it) * 2).roundToInt() / 2f }?.coerceIn(-12f, 12f) ?: 0f
        val point = id(Role.MIXER, channel(deck) + 7) to auto
        // Auto gain counts as on when its value is missing. Offset 7 is always written; offset 6,
        // the channel gain, is written only with auto gain on.
        return if ((values[id(Role.MIXER, AUTO_GAIN)] ?: 1f) != 0f)
            listOf(point, id(Role.MIXER, channel(deck) + 6) to auto)
        else listOf(point)
    }

    /**
     * Rest state of the stem slots in the mask [stemSlots] for a new track: copy off and deck stem
     * level full; the mixer stem levels too, unless a controller's knobs hold them.
     */
    fun freshChannel(deck: Role, stemSlots: Int, controllerInSet: Boolean): List<Pair<Int, Float>> =
        (0 until 8).filter { stemSlots and (1 shl it) != 0 }.flatMap { s ->
            listOf(id(deck, 104 + s) to 0f, id(deck, 112 + s) to 1f) +
                if (controllerInSet) emptyList() else listOf(id(Role.MIXER, stemLevel(deck, s)) to 1f)
        }

    // ---- decks ----

    /** The tempo slider's reach: 8% narrow, 100% wide (deck code 10). */
    fun tempoSpan(deck: Role, values: Map<Int, Float>): Float = if (values[id(deck, 10)] == 1f) 1f else 0.08f

    /** The deck's rate change, e.g. 0.05 for +5%. */
    fun tempoChange(deck: Role, values: Map<Int, Float>): Float = (values[id(deck, 5)] ?: 0f) * tempoSpan(deck, values)

    /**
     * Deck code 69 is truncated, so 3.7 becomes 3. A value that is 0, negative or missing gives 4.
     */
    fun beatsPerBar(deck: Role, values: Map<Int, Float>): Int =
        (values[id(deck, 69)] ?: 0f).toInt().takeIf { it > 0 } ?: 4

    /** The value of deck code 69 for a grid's beats per bar; 4 when unknown. */
    fun beatsPerBar(perBar: Int?): Float = (perBar?.takeIf { it > 0 } ?: 4).toFloat()

    val LOOP_BEATS: FloatArray = floatArrayOf(0.25f, 0.5f, 1f, 2f, 4f, 8f, 16f, 32f)
    val SHORT_LOOP_BEATS: FloatArray = floatArrayOf(1 / 32f, 1 / 16f, 0.125f, 0.25f, 0.5f, 1f, 2f, 4f)
    private const val LOOP_PADS = 32
    private const val SHORT_LOOP_PADS = 56

    /**
     * Pad codes 32..39 map to LOOP_BEATS and 56..63 to SHORT_LOOP_BEATS. For example, 35 gives 2
     * beats and 57 gives 1/16.
     */
    fun loopPadBeats(code: Int): Float? = when (code) {
        in LOOP_PADS until LOOP_PADS + LOOP_BEATS.size -> LOOP_BEATS[code - LOOP_PADS]
        in SHORT_LOOP_PADS until SHORT_LOOP_PADS + SHORT_LOOP_BEATS.size -> SHORT_LOOP_BEATS[code - SHORT_LOOP_PADS]
        else -> null
    }

    /** The deck code and loop length of pad [slot]. */
    fun loopPad(slot: Int, short: Boolean): Pair<Int, Float> =
        if (short) SHORT_LOOP_PADS + slot to SHORT_LOOP_BEATS[slot] else LOOP_PADS + slot to LOOP_BEATS[slot]

    /** Whether the deck's loop pads play the short lengths (deck code 12). */
    fun shortLoops(deck: Role, values: Map<Int, Float>): Boolean = values[id(deck, 12)] == 1f

    /**
     * For example, 0.25 shows as "1/4" and 16 as "16".
     */
    fun loopLabel(beats: Float): String = beatsLabel(beats)

    // ---- beat fx ----

    fun fxDeck(deck: Role): Int = id(Role.BEAT_FX, 20 + deck.deckIndex)
    /**
     * Deck assign codes for deck indices 0..3.
     */
    fun isFxDeck(code: Int): Boolean = code in 20 until 24
    /**
     * Pad codes run from 0 up to the last index of BeatFx.NAMES.
     */
    fun isFxPad(code: Int): Boolean = code in BeatFx.NAMES.indices

    /** Whether a beat effect is sounding on the deck: its lane is on and an effect is active. */
    fun fxPlaysOn(deck: Role, values: Map<Int, Float>): Boolean =
        values[fxDeck(deck)] != 0f && (values[id(Role.BEAT_FX, 16)] ?: 0f).toInt() != 0

    private const val TARGET_LUFS = -11f
}

/** "1/4", "3/4", "2" for a count of beats. */
internal fun beatsLabel(beats: Float): String {
    // Whole counts of at least 1 print as integers, for example 2 prints "2".
    if (beats >= 1f && beats == beats.roundToInt().toFloat()) return beats.roundToInt().toString()
    // The smallest denominator that fits wins: 0.75 is tried as 1.5 halves, then becomes 3/4, and
    // 1.5 becomes "3/2". A value with no match within 1e-4, such as 0.3, prints with two decimals.
    for (den in intArrayOf(2, 4, 8, 16, 32, 64)) {
        val num = beats * den
        if (abs(num - num.roundToInt()) < 1e-4f) return "${num.roundToInt()}/$den"
    }
    return "%.2f".format(beats)
}
