/*
 * Tests controllers at two levels. One runs the app as host with tessera.sim set and follows
 * virtual MIDI messages into control values, library selection, loads and lights. The other drives
 * a ControllerSession built from the bundled generic mapping directly. until polls every 10 ms for
 * up to five seconds, and AppState.leave runs on the Swing thread after each test.
 */
package com.brariria.app.controller

import com.brariria.app.AppState
import com.brariria.console.Track
import com.brariria.link.Control
import com.brariria.link.Role
import com.brariria.link.controller.ControllerDecks
import com.brariria.link.controller.ControllerEvent
import com.brariria.link.controller.ControllerMapping
import com.brariria.link.controller.ControllerSession
import javax.swing.SwingUtilities
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail

class ControllersTest {
    init {
        // Set when the test is constructed, so both are in place before any app state starts.
        System.setProperty("tessera.lan.address", "127.0.0.1")
        System.setProperty("tessera.sim", "1")
    }

    @AfterTest
    fun close() = SwingUtilities.invokeAndWait { AppState.leave() }

    @Test
    fun aPluggedControllerPlaysTheSession() {
        AppState.init()
        SwingUtilities.invokeAndWait { AppState.startHost() }
        val host = AppState.host!!
        // Waits until the virtual device is the only connection and the light at 0x90 0x0B was
        // last sent as 0.
        until { Controllers.connected.value == listOf(VirtualMidi.NAME) && light(0x90, 0x0B) == 0 }
        // The rows the library panel shows.
        Browser.show(listOf(Track("t1"), Track("t2"), Track("t3")))

        // Controller 19 on channel 1 at full scale sets deck A's mixer channel control to 1.
        VirtualMidi.play(0xB0, 0x13, 127)
        until { host.controls.value[Control.id(Role.MIXER, Control.channel(Role.DECK_A))] == 1f }
        // Two one-step turns of the browse knob move the selection down to t2.
        VirtualMidi.play(0xB2, 0x40, 1)
        VirtualMidi.play(0xB2, 0x40, 1)
        until { Browser.selected.value == "t2" }
        // This note on channel 3 loads the pick onto deck B, the right side of AB.
        VirtualMidi.play(0x92, 0x47, 127)
        until { host.playlist.loads.value[Role.DECK_B]?.trackId == "t2" }

        // The player states that deck A plays.
        host.engine.setState(Control.id(Role.DECK_A, 64), 1f)
        // The light follows the host's state change with no MIDI coming in.
        until { light(0x90, 0x0B) == 127 }

        // Four decks, and the Settings picker puts the controller on C/D.
        host.input(Control.id(Role.MIXER, Control.FOUR_DECKS), 1f, true)
        Controllers.pick(Controllers.plugged.value.single().key, ControllerDecks.CD)
        until { Controllers.plugged.value.single().decks == ControllerDecks.CD }
        // The same fader message now reaches deck C's mixer channel, since side 0 of CD is C.
        VirtualMidi.play(0xB0, 0x13, 0)
        until { host.controls.value[Control.id(Role.MIXER, Control.channel(Role.DECK_C))] == 0f }
    }

    @Test
    fun theCdPairLetsGoAndBlinks() {
        val mapping = ControllerMapping.parse(javaClass.getResource("/controllers/generic-dj.json")!!.readText())
        val s = ControllerSession(mapping, ControllerDecks.CD)
        val play = Control.id(Role.DECK_D, 1)
        // Note 11 on channel 2 is the right side's play, deck D under CD, and the press stays
        // held.
        s.receive(bytes(0x91, 0x0B, 127), 1, false)
        assertEquals(listOf(play to 0f), s.release(2).map { it.control to it.value })
        // A note on at velocity 0 lets go; nothing stays held.
        s.receive(bytes(0x91, 0x0B, 127), 3, false)
        val up = s.receive(bytes(0x91, 0x0B, 0), 4, false).events.single() as ControllerEvent.Input
        assertEquals(play to 0f, up.control to up.value)
        assertTrue(s.release(5).isEmpty())
        // 126 reads as 126 - 128 = -2, two rows up.
        assertEquals(-2, (s.receive(bytes(0xB2, 0x40, 126), 6, false).events.single() as ControllerEvent.Browse).steps)
        assertEquals(Role.DECK_C, (s.receive(bytes(0x92, 0x46, 127), 7, false).events.single() as ControllerEvent.Load).deck)

        // Deck D loops: its loop light blinks.
        val loop = s.connect(mapOf(Control.id(Role.DECK_D, 88) to 4f), 0)
        assertTrue(loop.any { it.contentEquals(bytes(0x91, 0x10, 127)) })
        // At 250000 microseconds the phase turns dark, so only the loop light changes.
        assertContentEquals(bytes(0x91, 0x10, 0), s.tick(250_000).midi.single())
        // Still in the dark phase at 260000 microseconds, so nothing changed and nothing is sent.
        assertTrue(s.tick(260_000).midi.isEmpty())

        // AB is taken once and CD not at all, so CD has the fewest.
        assertEquals(ControllerDecks.CD, ControllerDecks.next(listOf(ControllerDecks.AB)))
        assertEquals(ControllerDecks.CD, ControllerDecks.next(listOf(ControllerDecks.AB, ControllerDecks.CD, ControllerDecks.AB)))
    }

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    /** The last value sent to the controller's light at [status] [number], or null. */
    private fun light(status: Int, number: Int): Int? = VirtualMidi.sent
        .lastOrNull { it.size == 3 && it[0] == status.toByte() && it[1] == number.toByte() }?.let { it[2].toInt() }

    private fun until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!check()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            Thread.sleep(10)
        }
    }
}
