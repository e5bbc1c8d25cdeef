package com.brariria.app.controller

import android.content.Context
import com.brariria.app.audio.DeckLoad
import com.brariria.app.audio.Phrases
import com.brariria.app.audio.ZoomWave
import com.brariria.app.library.Downloads
import com.brariria.app.library.Playlist
import com.brariria.app.library.SignInState
import com.brariria.app.session.AutoStatus
import com.brariria.console.SetSummary
import com.brariria.console.Track
import com.brariria.link.Control
import com.brariria.link.DeckView
import com.brariria.link.Role
import com.brariria.link.controller.ControllerDecks
import com.brariria.link.controller.ControllerEvent
import com.brariria.link.controller.ControllerMapping
import com.brariria.link.controller.ControllerSession
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledExecutorService
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.flow.MutableStateFlow

/** A session as the controllers see it, keeping its inputs and loads. */
private class Target(tracks: List<Track>) : ControllerTarget, Playlist {
    override val controls = MutableStateFlow<Map<Int, Float>>(emptyMap())
    override val decks = MutableStateFlow<Map<Role, DeckView>>(emptyMap())
    override val playlist: Playlist get() = this
    val inputs = CopyOnWriteArrayList<Triple<Int, Float, Boolean>>()
    val loaded = CopyOnWriteArrayList<Pair<Role, String>>()
    override fun input(control: Int, value: Float, reliable: Boolean, at: Long?) { inputs += Triple(control, value, reliable) }

    override val signIn = MutableStateFlow<SignInState>(SignInState.SignedOut)
    override val tracks = MutableStateFlow<List<Track>?>(tracks)
    override val sets = MutableStateFlow<List<SetSummary>?>(emptyList())
    override val downloads = MutableStateFlow(Downloads())
    override val loading = MutableStateFlow(false)
    override val message = MutableStateFlow<String?>(null)
    override val loads = MutableStateFlow<Map<Role, DeckLoad?>>(emptyMap())
    override val zoomWaves = MutableStateFlow<Map<Role, ZoomWave>?>(null)
    override val phrases = MutableStateFlow<Map<Role, Phrases>>(emptyMap())
    override val outputOk = MutableStateFlow(true)
    override val auto = MutableStateFlow<AutoStatus?>(null)
    override val canAuto = MutableStateFlow(false)
    override val ready = MutableStateFlow(true)
    override val revision = MutableStateFlow(0)
    override val onThisPhone = true
    override suspend fun setTracks(id: String) = emptyList<Track>()
    override fun load(deck: Role, track: Track) { loaded += deck to track.id }
    override fun downloadAll(setId: String?, missing: List<String>) {}
    override fun refresh() {}
    override fun setAuto(on: Boolean, setId: String?) {}
    override fun autoMixNow() {}
    override fun autoSkip() {}
    override fun autoPick(technique: Int) {}
    override fun signOut() {}
    override fun beginSignIn(context: Context) {}
    override fun cancelSignIn() {}
}

class ControllersTest {
    @Test
    fun aPluggedControllerPlaysTheSession() {
        val target = Target(listOf(Track("t1"), Track("t2"), Track("t3")))
        Browser.reset()
        Controllers.init(Context.app)
        until { Controllers.connected.value == listOf(VirtualMidi.NAME) }
        // The session the app would hand over through sessionChanged, and its first sync.
        onControllers {
            Controllers::class.java.getDeclaredField("target").apply { isAccessible = true }.set(null, target)
            Controllers.syncAll(target.controls.value)
        }
        until { light(0x90, 0x0B) == 0 }

        VirtualMidi.play(0xB0, 0x13, 127)
        until { Triple(Control.id(Role.MIXER, Control.channel(Role.DECK_A)), 1f, false) in target.inputs }
        VirtualMidi.play(0xB2, 0x40, 1)
        VirtualMidi.play(0xB2, 0x40, 1)
        until { Browser.selected.value == "t2" }
        VirtualMidi.play(0x92, 0x47, 127)
        until { target.loaded == listOf(Role.DECK_B to "t2") }

        target.controls.value = mapOf(Control.id(Role.DECK_A, 64) to 1f)
        onControllers { Controllers.syncAll(target.controls.value) }
        until { light(0x90, 0x0B) == 127 }
    }

    @Test
    fun theCdPairLetsGoAndBlinks() {
        val mapping = ControllerMapping.parse(javaClass.getResource("/controllers/generic-dj.json")!!.readText())
        val s = ControllerSession(mapping, ControllerDecks.CD)
        val play = Control.id(Role.DECK_D, 1)
        s.receive(bytes(0x91, 0x0B, 127), 1, false)
        assertEquals(listOf(play to 0f), s.release(2).map { it.control to it.value })
        // A note on at velocity 0 lets go; nothing stays held.
        s.receive(bytes(0x91, 0x0B, 127), 3, false)
        val up = s.receive(bytes(0x91, 0x0B, 0), 4, false).events.single() as ControllerEvent.Input
        assertEquals(play to 0f, up.control to up.value)
        assertTrue(s.release(5).isEmpty())
        assertEquals(-2, (s.receive(bytes(0xB2, 0x40, 126), 6, false).events.single() as ControllerEvent.Browse).steps)
        assertEquals(Role.DECK_C, (s.receive(bytes(0x92, 0x46, 127), 7, false).events.single() as ControllerEvent.Load).deck)

        // Deck D loops: its loop light blinks.
        val loop = s.connect(mapOf(Control.id(Role.DECK_D, 88) to 4f), 0)
        assertTrue(loop.any { it.contentEquals(bytes(0x91, 0x10, 127)) })
        assertContentEquals(bytes(0x91, 0x10, 0), s.tick(250_000).midi.single())
        assertTrue(s.tick(260_000).midi.isEmpty())

        assertEquals(ControllerDecks.CD, ControllerDecks.next(listOf(ControllerDecks.AB)))
        assertEquals(ControllerDecks.CD, ControllerDecks.next(listOf(ControllerDecks.AB, ControllerDecks.CD, ControllerDecks.AB)))
    }

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    /** The last value sent to the controller's light at [status] [number], or null. */
    private fun light(status: Int, number: Int): Int? = VirtualMidi.sent
        .lastOrNull { it.size == 3 && it[0] == status.toByte() && it[1] == number.toByte() }?.let { it[2].toInt() }

    private fun onControllers(block: () -> Unit) {
        val executor = Controllers::class.java.getDeclaredField("executor").apply { isAccessible = true }.get(null)
        (executor as ScheduledExecutorService).submit(Runnable { block() }).get()
    }

    private fun until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!check()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            Thread.sleep(10)
        }
    }
}
