/*
 * Drives a real Player end to end: each test writes sine-wave WAV tracks with beat-grid details
 * into the app's files, loads them onto decks, sends control inputs through the HostEngine and
 * polls the player's published state. The engine's listener forwards events and control changes to
 * the player once the lazy made property has built it. Every wait goes through until, which fails
 * after ten seconds.
 */
package com.brariria.app.audio

import android.content.Context
import com.brariria.app.library.Library
import com.brariria.app.session.PhoneSettings
import com.brariria.console.BeatGrid
import com.brariria.console.Track
import com.brariria.console.TrackDetail
import com.brariria.link.AudioBus
import com.brariria.link.Control
import com.brariria.link.HostEngine
import com.brariria.link.HostListener
import com.brariria.link.PeerInfo
import com.brariria.link.ReceivedEvent
import com.brariria.link.Role
import com.brariria.link.systemMicros
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

/** The host's player as HostSession builds it, on the native stand-in, with tracks the test writes. */
class PlayerTest {
    init {
        // A temporary home is made only when none was given, so a launcher's setting is kept.
        if (System.getProperty("tessera.home") == null)
            System.setProperty("tessera.home", Files.createTempDirectory("tessera-home").toString())
        PhoneSettings.init(Context.app)
    }

    private val library = Library(Context.app)
    @Volatile private var player: Player? = null
    private val engine = HostEngine(object : HostListener {
        override fun onJoined(peer: PeerInfo) {}
        override fun onPeersChanged() {}
        // player stays null until made is first read, so events arriving earlier reach no player.
        override fun onEvent(peerId: Int, event: ReceivedEvent) { player?.event(event) }
        override fun onControlsChanged(values: Map<Int, Float>) { player?.controlsChanged(values) }
        override fun onCommand(peerId: Int, kind: Int, arg: Int, text: String) {}
    })
    /**
     * Reading made builds the Player and hands it to the listener; tests with nothing to load read
     * made alone for that.
     */
    private val made by lazy { Player(Context.app.applicationContext, engine, library, null).also { player = it } }

    @AfterTest
    fun close() {
        player?.release()
        // Cancelling the library's scope stops its coroutines from outliving the test.
        library.scope.cancel()
    }

    @Test
    fun wavLoadsPlaysAndTheMainMeterRisesUntilTheCrossfaderCutsIt() {
        load(track(30) { 0.5 * sin(2 * PI * 440 * it) })
        // Deck A's fader and the main level up, as a new set starts with both at 0.
        made.host.input(Control.id(Role.MIXER, Control.channel(Role.DECK_A)), 1f, true)
        made.host.input(Control.id(Role.MIXER, 4), 1f, true)
        // The play button (deck code 1) as the booth and its keys send it: a press, then a release.
        press(1, 1f)
        press(1, 0f)
        // Waits until deck A's playhead is past 500 ms, so playback is advancing.
        until { (made.decks.value[Role.DECK_A]?.playhead?.positionAt(systemMicros()) ?: 0.0) > 500.0 }
        until { made.levels().mainL > 32 && made.levels().mainR > 32 }
        assertTrue(made.decks.value.getValue(Role.DECK_A).playhead!!.playing)
        // The sync pad (deck code 6) turns sync (65) on.
        press(6, 1f)
        press(6, 0f)
        until { made.host.controls()[Control.id(Role.DECK_A, 65)] == 1f }
        // No assignment was set, so deck A sits on the crossfader's left, which hard right silences.
        made.host.input(Control.id(Role.MIXER, 1), 1f, true)
        until { made.levels().mainL == 0 && made.levels().mainR == 0 }
        // All of this ran well inside the 30 s track, so the silence came from the crossfader and
        // not from the track ending.
        assertTrue(made.decks.value.getValue(Role.DECK_A).playhead!!.positionMs < 25_000)
    }

    @Test
    fun aToggledEffectIsPublishedAsTheActiveSet() {
        made
        val delay = Control.id(Role.BEAT_FX, 6)
        // BEAT_FX control 18 goes to 0 before any click; the loop below expects each press and
        // release pair to flip Delay.
        engine.input(Control.id(Role.BEAT_FX, 18), 0f, true)
        // In toggle mode, a click turns Delay on and the next click off, each published as control 16.
        for (active in listOf(64f, 0f)) {
            engine.input(delay, 1f, true)
            engine.input(delay, 0f, true)
            until { engine.controls()[Control.id(Role.BEAT_FX, 16)] == active }
        }
    }

    @Test
    fun anAutoTransitionIsRecordedWhenTheFlagLagsByAStep() {
        load(track(8) { 0.5 * sin(2 * PI * 440 * it) })
        load(track(8) { 0.5 * sin(2 * PI * 330 * it) }, deck = Role.DECK_B)
        made.host.input(Control.id(Role.MIXER, Control.channel(Role.DECK_A)), 1f, true)
        press(64, 1f)
        until { made.decks.value.getValue(Role.DECK_A).playhead!!.playing }
        // Each recordTapes call returns tape handles; the checks below expect none until deck A
        // stops.
        made.recordTapes(false)
        // Auto-mix starts deck B; its mixing flag reaches the recorder a step later, and goes off in
        // the step that stops deck A.
        engine.input(Control.id(Role.DECK_B, 64), 1f, true)
        until { made.decks.value.getValue(Role.DECK_B).playhead!!.playing }
        assertEquals(emptyList<Long>(), made.recordTapes(false))
        // Gives the auto-mix more than a second to run before the next check.
        Thread.sleep(1200)
        assertEquals(emptyList<Long>(), made.recordTapes(true))
        press(64, 0f)
        until { made.decks.value.getValue(Role.DECK_A).playhead?.playing == false }
        val tapes = made.recordTapes(false)
        assertEquals(1, tapes.size)
        // Each returned tape is freed through NativeEngine once counted.
        tapes.forEach(NativeEngine::tapeDestroy)
    }

    @Test
    fun cueAndLoopLandWhereAsked() {
        val track = track(8) { 0.5 * sin(2 * PI * 440 * it) }
        load(track, 8)
        // Half way into 8 s, then a cue on pad 1 and a four-beat loop there (120 bpm: 2 s).
        press(7, 0.5f)
        press(16, 1f)
        press(16, 0f)
        press(36, 1f)
        // Sized to hold indices up to 30; the test reads only 29 and 30.
        val out = DoubleArray(31)
        until { made.autoMixDeck(Role.DECK_A, out, 0) != null && out[29] != 0.0 }
        // Four beats at 120 bpm read back as 4 × 64 = 256 in slot 29, with the loop start at 4000
        // ms, within 1 ms, in slot 30.
        assertEquals(4.0 * 64, out[29])
        assertEquals(4000.0, out[30], 1.0)
        // The deck's controls show them: loop beats, loop start and pad 1's cue.
        until { engine.controls()[Control.id(Role.DECK_A, 89)] == 4000f }
        assertEquals(4f, engine.controls()[Control.id(Role.DECK_A, 88)])
        assertEquals(4000f, engine.controls()[Control.id(Role.DECK_A, 80)])
        until {
            // The cue must also reach the track's saved library detail, on pad 1 within 1 ms of
            // 4000.
            runBlocking { library.detail(track.id) }.cues.any { it.pad == 1 && abs(it.ms - 4000) <= 1 }
        }
    }

    @Test
    fun zoomLevelsComeFromTheDecodedAudio() {
        // Two seconds of silence, two of a 100 Hz tone, two of a 3 kHz tone.
        val track = track(6) { t ->
            when {
                t < 2 -> 0.0
                t < 4 -> 0.5 * sin(2 * PI * 100 * t)
                else -> 0.5 * sin(2 * PI * 3000 * t)
            }
        }
        load(track, 6)
        val wave = made.zoomWaves.value.getValue(Role.DECK_A)
        // Bytes are masked to 0..255, so the levels compare as unsigned.
        val mix = wave.mix.map { it.toInt() and 0xFF }
        val bass = wave.bass.map { it.toInt() and 0xFF }
        // Silence reads 0 in the mix, and both tones read above 240.
        assertTrue(mix.subList(5, 95).all { it == 0 } && mix.subList(105, 295).all { it > 240 })
        // The bass band is high for the 100 Hz tone and below 10 for the 3 kHz one.
        assertTrue(bass.subList(105, 195).all { it > 240 } && bass.subList(205, 295).all { it < 10 })
    }

    @Test
    fun playStopsAtTheTrackEnd() {
        load(track(1) { 0.5 * sin(2 * PI * 440 * it) }, 1)
        press(64, 1f)
        // Deck A's play control falls back to 0 by itself when the one-second track runs out.
        until { engine.controls()[Control.id(Role.DECK_A, 64)] == 0f }
        // The playhead reached at least 999 ms of the 1000 ms file before stopping.
        assertTrue(made.decks.value.getValue(Role.DECK_A).playhead!!.positionMs >= 999.0)
    }

    @Test
    fun twoDecksRestTheHiddenDecksOnly() {
        made
        val four = Control.id(Role.MIXER, Control.FOUR_DECKS)
        // FOUR_DECKS on, so decks C and D can be started.
        engine.input(four, 1f, true)
        for (deck in listOf(Role.DECK_B, Role.DECK_C, Role.DECK_D)) engine.input(Control.id(deck, 64), 1f, true)
        // Back to two decks: C and D stop, B keeps playing, and C's crossfader assignment reads
        // -1.
        engine.input(four, 0f, true)
        until { engine.controls()[Control.id(Role.DECK_C, 64)] == 0f && engine.controls()[Control.id(Role.DECK_D, 64)] == 0f }
        assertEquals(1f, engine.controls()[Control.id(Role.DECK_B, 64)])
        assertEquals(-1f, engine.controls()[Control.id(Role.MIXER, Control.xfAssign(Role.DECK_C))])
    }

    @Test
    fun aFileThatIsNoAudioSaysSo() {
        val track = track(1) { 0.0 }
        // Overwrites the WAV just written with text, so decoding fails.
        File(Context.app.filesDir, "tracks/${track.id}").writeText("not audio")
        made.load(Role.DECK_A, track)
        until { made.loads.value[Role.DECK_A]?.failed == true }
        assertEquals("Couldn't play this file: This file's audio format isn't supported", made.loads.value[Role.DECK_A]?.text)
        // A failed load leaves the deck empty.
        assertEquals(null, made.decks.value[Role.DECK_A])
        // The failed load holds nothing back, so the set can still be handed on.
        until { made.settled() }
    }

    @Test
    fun simulatedOutputsPlay() {
        // Set before made is first read, so the player is built with it; it is cleared in finally
        // so later tests do not inherit it.
        System.setProperty("tessera.sim", "")
        try {
            until { made.outputs.rows.value.any { it.note?.startsWith("Playing") == true } }
            // Exactly one output row, named Speakers and carrying only the main bus.
            val row = made.outputs.rows.value.single()
            assertEquals("Speakers", row.output.name)
            assertEquals(setOf(AudioBus.MAIN), row.buses)
            assertTrue(made.outputOk.value)
        } finally {
            System.clearProperty("tessera.sim")
        }
    }

    /**
     * A deck A input marked reliable and stamped with the current systemMicros time.
     */
    private fun press(code: Int, value: Float) =
        engine.input(Control.id(Role.DECK_A, code), value, true, systemMicros())

    /** Loads [track] onto [deck] and waits for the deck to show it; with [seconds], also for its whole zoom wave. */
    private fun load(track: Track, seconds: Int = 0, deck: Role = Role.DECK_A) {
        made.load(deck, track)
        until { made.decks.value[deck]?.track?.title == track.title }
        assertTrue(made.loads.value[deck]?.failed != true)
        // The zoom wave is complete once it holds seconds × BINS_PER_SECOND values; tests that
        // read the wave pass seconds.
        if (seconds > 0) until { made.zoomWaves.value[deck]?.mix?.size == seconds * ZoomWave.BINS_PER_SECOND }
    }

    /** A 44.1 kHz stereo WAV of [seconds] from [wave] (time in s to -1..1), saved as a downloaded track with its detail. */
    private fun track(seconds: Int, wave: (Double) -> Double): Track {
        // nanoTime keeps ids, and so file names, distinct across the tracks of one run.
        val id = "tone-${System.nanoTime()}"
        val frames = 44100 * seconds
        // Four bytes per frame: two channels of 16-bit samples.
        val pcm = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until frames) {
            // Scaled to 16 bits: amplitude 0.5 gives 16383, and values in -1..1 stay within
            // -32767..32767.
            val s = (wave(i / 44100.0) * 32767).toInt().toShort()
            // The same sample goes to the left and the right channel.
            pcm.putShort(s).putShort(s)
        }
        val format = AudioFormat(44100f, 16, 2, true, false)
        val file = File(Context.app.filesDir, "tracks/$id").also { it.parentFile.mkdirs() }
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(pcm.array()), format, frames.toLong()), AudioFileFormat.Type.WAVE, file)
        // 120 bpm from time 0, so a beat is 500 ms for the loop and cue tests; settled is set.
        val detail = TrackDetail(id, title = "Tone $id", grid = BeatGrid(120.0, 0.0), settled = true)
        // Written as JSON under library/details and named by the id.
        File(Context.app.filesDir, "library/details/$id.json").also { it.parentFile.mkdirs() }
            .writeText(Json.encodeToString(TrackDetail.serializer(), detail))
        return Track(id, title = detail.title)
    }

    private fun until(ok: () -> Boolean) {
        // Polls every 20 ms and fails after ten seconds.
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) {
            if (System.currentTimeMillis() > end) fail("Timed out")
            Thread.sleep(20)
        }
    }
}
