/*
 * Declares the Kotlin side of a native audio library through JNI, as one object of integer codes
 * plus external functions. Native objects (engine, outputs, tracks, files, auto-mix, tape
 * recorder, tapes) cross the boundary only as Long handles. A creating call returns each handle,
 * other calls take it as their first argument, and a matching destroy, close or release call ends
 * it. Results come back as return values or are written into arrays the caller supplies. The
 * constants are the code values that the command, mix and auto-mix calls take as plain Ints.
 */
package com.brariria.app.audio

import java.nio.ByteBuffer

object NativeEngine {

    // Deck commands
    const val PLAY = 1
    const val CUE = 2
    const val JOG = 3
    const val JOG_TOUCH = 4
    const val HOT_CUE = 5
    const val SET_HOT_CUE = 6
    const val SEEK = 7
    const val LOOP = 9
    const val BORROW = 10
    const val GIVE_BACK = 11
    const val BEAT_FX = 14
    const val LOOP_IN = 15
    const val LOOP_OUT = 16
    const val RELOOP = 17
    const val PAUSE = 18
    const val MAX_COPIES = 4

    // Mix controls
    const val CROSSFADER = 0
    const val VOLUME = 1
    const val EQ_HIGH = 2
    const val EQ_MID = 3
    const val EQ_LOW = 4
    const val FILTER = 5
    const val TEMPO = 6
    const val SYNC = 7
    const val CUE_ON = 8
    const val GAIN = 9
    const val MAIN_LEVEL = 11
    const val KEY = 12
    const val STEMS = 13
    const val COPIES_ON = 14
    const val STEM_LEVEL = 15
    const val COPY_LEVEL = 16
    const val ECHO_ON = 17
    const val ECHO_BEATS = 18
    const val ECHO_KIND = 24
    const val ECHO_LEVEL = 19
    const val XF_ASSIGN = 20
    const val FX_BEATS = 22
    const val FX_ON = 23
    const val BLOCK = 240

    /**
     * Doubles deckStatus writes: [0] position ms, [1] rate, [2] playing, [3] length ms, [4] stopped
     * at the track end, [5] cue ms, [6] track id, [7] bpm, [8] first beat ms, [15] loop beats
     * (0 = none), [16] loop start ms, [17..24] cue ms per pad (negative = none).
     */
    const val DECK_STATUS_SIZE = 32

    // Auto-Mix
    const val AUTOMIX_DECK = 31
    const val AUTOMIX_STEMS_READY = 14
    const val AUTOMIX_KEY = 15
    const val AUTOMIX_KEY_SHIFT = 16
    const val AUTOMIX_TEMPO_SPAN = 17
    const val AUTOMIX_STEM_LEVEL = 18
    const val AUTOMIX_ECHO = 26
    const val AUTOMIX_LOOP_LEN = 29
    const val AUTOMIX_LOOP_START = 30
    const val AUTOMIX_FX = 16
    const val AUTOMIX_TAPE = 80
    const val AUTOMIX_INPUT = 82
    const val AUTOMIX_HOW = 48
    const val AUTOMIX_ACTION = 5
    const val AUTOMIX_SET = 1
    const val AUTOMIX_LOAD = 2
    const val AUTOMIX_DONE = 3
    const val AUTOMIX_PLAY_TAPE = 4
    const val AUTOMIX_TAPE_OFF = 5
    const val AUTOMIX_OFF = 0
    const val AUTOMIX_STARTING = 1
    const val AUTOMIX_PLAYING = 2
    const val AUTOMIX_READY = 3
    const val AUTOMIX_MIXING = 4
    const val AUTOMIX_PAUSED = 5
    const val AUTOMIX_OPTION = 4
    const val AUTOMIX_OPTION_HOW = 32
    const val AUTOMIX_LANES = 128
    const val AUTOMIX_OPTIONS = 4
    const val AUTOMIX_RECORDED = 100

    // Tapes
    const val TAPE_INFO = 37
    const val TAPE_DECK = 7
    const val TAPE_LOAD = 8
    const val TAPE_NONE = 0
    const val TAPE_WAITING = 1
    const val TAPE_PLAYING = 2
    const val TAPE_DONE = 3

    /**
     * Const vals are inlined at their call sites, so reading any of the codes above does not run
     * this block. The library is loaded on the first call to an external function.
     */
    init {
        // The name is mapped to the platform file name, libtessera_audio.so on Android. If loading
        // fails, UnsatisfiedLinkError escapes the initializer and the object stays unusable for
        // the rest of the process.
        System.loadLibrary("tessera_audio")
    }

    @JvmStatic external fun create(): Long
    @JvmStatic external fun destroy(engine: Long)

    // --- Outputs ---

    @JvmStatic external fun outputs(engine: Long): Long
    @JvmStatic external fun createReceiver(): Long
    @JvmStatic external fun destroyReceiver(outputs: Long)

    @JvmStatic external fun configure(outputs: Long, spec: IntArray)

    @JvmStatic external fun maintain(outputs: Long)

    /**
     * Like the other calls that take an out array, this writes into the caller's array instead of
     * returning a new one. One buffer can then be reused across repeated polls without allocating
     * on each call.
     */
    @JvmStatic external fun status(outputs: Long, out: DoubleArray): Int

    @JvmStatic external fun setDelay(outputs: Long, micros: Double)

    @JvmStatic external fun chirp(outputs: Long, deviceId: Int, offset: Int, at: Long, seed: Int): Boolean

    @JvmStatic external fun timeline(outputs: Long, out: DoubleArray): Boolean

    @JvmStatic external fun blocksReady(outputs: Long): Long

    @JvmStatic external fun liveBlock(outputs: Long): Long

    @JvmStatic external fun takeRewound(outputs: Long): Long

    @JvmStatic external fun levels(outputs: Long, out: ByteArray): Boolean

    @JvmStatic external fun readBlock(
        outputs: Long,
        bus: Int,
        block: Long,
        data: ByteArray,
        meta: LongArray,
    ): Int

    @JvmStatic external fun pushBlock(
        outputs: Long,
        bus: Int,
        block: Long,
        gen: Int,
        playAt: Double,
        data: ByteArray,
        size: Int,
    ): Boolean

    @JvmStatic external fun setStreaming(outputs: Long, on: Boolean)

    @JvmStatic external fun setGain(outputs: Long, gain: Float, seconds: Double)

    @JvmStatic external fun delay(outputs: Long): Double

    @JvmStatic external fun started(outputs: Long): Boolean

    @JvmStatic external fun wantCarry(outputs: Long)

    /**
     * The result is nullable, but startFrom takes a non-null ByteArray for carry. A caller has to
     * check for null before passing a taken carry on.
     */
    @JvmStatic external fun takeCarry(outputs: Long): ByteArray?

    @JvmStatic external fun hold(outputs: Long)

    @JvmStatic external fun startFrom(
        outputs: Long,
        carry: ByteArray,
        clockShiftUs: Double,
        f0: Long,
        t0: Double,
        rate: Double,
        leadUs: Double,
    ): Long

    // --- Tracks ---

    @JvmStatic external fun newTrack(frames: Long, rate: Int, bpm: Double, firstBeatMs: Double): Long
    @JvmStatic external fun setGrid(track: Long, bpm: Double, firstBeatMs: Double)

    /**
     * Adds frames of PCM from the buffer to the track and returns a Long; finish is the separate
     * call that closes the track.
     */
    @JvmStatic external fun append(track: Long, pcm: ByteBuffer, frames: Int): Long
    @JvmStatic external fun finish(track: Long)

    /**
     * Opens a file, writes its details into info and returns a file handle. fileDecode then writes
     * at most max into a track handle, and fileClose ends the file handle.
     */
    @JvmStatic external fun fileOpen(path: String, info: LongArray): Long
    @JvmStatic external fun fileDecode(file: Long, track: Long, max: Long): Long
    @JvmStatic external fun fileClose(file: Long)

    @JvmStatic external fun retain(track: Long)
    @JvmStatic external fun release(track: Long)
    @JvmStatic external fun expectStems(track: Long, slots: Int): Boolean
    @JvmStatic external fun attachStem(track: Long, slot: Int, stem: Long): Boolean
    @JvmStatic external fun stemOf(track: Long, slot: Int): Long

    // --- Decks and mixer ---

    @JvmStatic external fun load(engine: Long, deck: Int, track: Long)
    /**
     * Takes one of the deck command codes above as cmd; arg and value carry its operands.
     * commandAt takes the same arguments plus atMicros, a time given in microseconds.
     */
    @JvmStatic external fun command(engine: Long, deck: Int, cmd: Int, arg: Int, value: Float)

    @JvmStatic external fun commandAt(engine: Long, deck: Int, cmd: Int, arg: Int, value: Float, atMicros: Long)

    /**
     * The id takes one of the mix control codes above, and channel selects which channel the value
     * applies to.
     */
    @JvmStatic external fun mix(engine: Long, id: Int, channel: Int, value: Float)

    /**
     * Fills out using the slot layout described at DECK_STATUS_SIZE. Index 24 is the highest
     * listed slot, so an array of 32 holds all of them.
     */
    @JvmStatic external fun deckStatus(engine: Long, deck: Int, out: DoubleArray)

    // --- Auto-Mix ---

    @JvmStatic external fun automixCreate(): Long
    @JvmStatic external fun automixDestroy(automix: Long)
    @JvmStatic external fun automixEnable(automix: Long, on: Boolean)

    @JvmStatic external fun automixMixNow(automix: Long)

    @JvmStatic external fun automixOff(automix: Long, out: DoubleArray): Int

    @JvmStatic external fun automixStep(automix: Long, input: DoubleArray, out: DoubleArray): Int

    @JvmStatic external fun automixStatus(
        automix: Long,
        out: DoubleArray,
        how: ByteArray?,
    )

    @JvmStatic external fun automixOptions(
        automix: Long,
        out: DoubleArray,
        how: ByteArray,
        lanes: ByteArray,
    ): Int

    @JvmStatic external fun automixPick(automix: Long, technique: Int)

    /**
     * Sends the analysis for one deck: the beat grid, bar counts, per-stem and energy float
     * arrays, section and phrase bytes, and an optional bleed array that may be null.
     * automixClearMap removes the map for that deck.
     */
    @JvmStatic external fun automixSetMap(
        automix: Long,
        deck: Int,
        serial: Int,
        bpm: Double,
        firstBeatMs: Double,
        beatsPerBar: Int,
        bars: Int,
        drums: FloatArray,
        bass: FloatArray,
        other: FloatArray,
        vocals: FloatArray,
        energy: FloatArray,
        section: ByteArray,
        phrase: ByteArray,
        bleed: ByteArray?,
    )

    @JvmStatic external fun automixClearMap(automix: Long, deck: Int)

    @JvmStatic external fun automixSetTape(
        automix: Long,
        outSerial: Int,
        inSerial: Int,
        header: DoubleArray?,
        pick: Boolean,
    )

    @JvmStatic external fun trackId(track: Long): Long

    // --- Tape recorder and tapes ---

    @JvmStatic external fun tapeRecorderCreate(engine: Long): Long
    @JvmStatic external fun tapeRecorderDestroy(recorder: Long)

    @JvmStatic external fun tapeRecorderStep(recorder: Long, automix: Boolean)
    @JvmStatic external fun tapeRecorderTake(recorder: Long): Long
    @JvmStatic external fun tapeRecorderRecord(recorder: Long, on: Boolean)
    @JvmStatic external fun tapeRecorderRecording(recorder: Long): Boolean

    /**
     * tapeStart, tapeOps and tapeLoads each return a DoubleArray, the same type tapeCreate takes
     * for start, ops and loads. Arrays read from one tape can therefore be passed to tapeCreate
     * for another.
     */
    @JvmStatic external fun tapeCreate(info: DoubleArray, start: DoubleArray, ops: DoubleArray, loads: DoubleArray): Long
    @JvmStatic external fun tapeDestroy(tape: Long)
    @JvmStatic external fun tapeInfo(tape: Long, out: DoubleArray)
    @JvmStatic external fun tapeStart(tape: Long): DoubleArray
    @JvmStatic external fun tapeOps(tape: Long): DoubleArray

    @JvmStatic external fun tapeLoads(tape: Long): DoubleArray

    @JvmStatic external fun tapeLevels(tape: Long, out: FloatArray): Boolean

    /**
     * Plays a tape handle on the engine across two decks, outDeck and inDeck; stopTape takes only
     * the engine.
     */
    @JvmStatic external fun playTape(engine: Long, tape: Long, outDeck: Int, inDeck: Int): Int

    @JvmStatic external fun stopTape(engine: Long)

    /** Playback state of the tape machine; see the TAPE_* states. */
    @JvmStatic external fun tapeStatus(engine: Long, serial: Int, frame: LongArray): Int

    // --- Controls ---

    @JvmStatic external fun controls(): Int

    @JvmStatic external fun controlOf(i: Int, out: IntArray)

    @JvmStatic external fun heardControls(engine: Long, out: FloatArray): Boolean

    @JvmStatic external fun tapeTaken(engine: Long, i: Int): Boolean
}
