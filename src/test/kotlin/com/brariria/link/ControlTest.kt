package com.brariria.link

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ControlTest {
    @Test
    fun theCodesCallersPinHold() {
        for (d in Role.DECKS) {
            val i = d.deckIndex
            assertEquals(8 + i, Control.xfAssign(d))
            assertEquals(Control.id(Role.BEAT_FX, 20 + i), Control.fxDeck(d))
            for (s in 0 until 8) assertEquals(64 + 8 * i + s, Control.stemLevel(d, s))
            // HostAutoMix reaches the echo kind as the echo switch's id + 3.
            assertEquals(Control.echo(d, 3), Control.echo(d, 0) + 3)
            assertEquals(d, Control.channelOf(Control.channel(d) + 6)?.first)
        }
        assertEquals(16, Control.channel(Role.DECK_A))
        assertEquals(32, Control.channel(Role.DECK_B))
        val id = Control.id(Role.DECK_D, 125)
        assertEquals(Role.DECK_D, Control.section(id))
        assertEquals(125, Control.code(id))
    }

    @Test
    fun mixerCodesDoNotOverlap() {
        for (code in 0 until 256) {
            val kinds = listOf(
                Control.channelOf(code) != null, Control.isStemLevel(code), Control.echoOffset(code) >= 0,
                Control.isXfAssign(code), code in listOf(1, Control.TIME_IN, Control.TIME_OUT, 4, 5, Control.FOUR_DECKS, 13, 14),
            )
            assertTrue(kinds.count { it } <= 1, "mixer code $code has two meanings")
        }
    }

    @Test
    fun aLoopWrapsAtItsEdge() {
        // 4 beats at 120 bpm from 1000 ms: 1000..3000.
        val (start, len) = loopMs(4f, 1000f, 120f, 200_000)!!
        assertEquals(1000.0, start)
        assertEquals(2000.0, len)
        assertEquals(2999.0, wrapInLoop(2999.0, start, len))
        assertEquals(1000.0, wrapInLoop(3000.0, start, len))
        assertEquals(1500.0, wrapInLoop(5500.0, start, len))
        assertEquals(900.0, wrapInLoop(900.0, start, len))
        // A loop past the track's end is cut there; none without beats or tempo.
        assertEquals(1000.0 to 500.0, loopMs(4.0, 1000f, 120f, 1500))
        assertNull(loopMs(0f, 1000f, 120f, 200_000))
        assertNull(loopMs(4f, 1000f, null, 200_000))
    }

    @Test
    fun beatFxPadsHoldOrToggle() {
        val on = BeatFx.next(0, 7, pressed = true, hold = true)
        assertTrue(BeatFx.isOn(on, 7))
        assertEquals(0, BeatFx.next(on, 7, pressed = false, hold = true))
        val toggled = BeatFx.next(0, 3, pressed = true, hold = false)
        assertEquals(toggled, BeatFx.next(toggled, 3, pressed = false, hold = false))
        assertFalse(BeatFx.isOn(BeatFx.next(toggled, 3, pressed = true, hold = false), 3))
    }
}
