/*
 * Turns one controller's MIDI into set events and keeps its lights in step with the set's control
 * values. connect and sync store the values and send only the lights whose state changed, and tick
 * re-evaluates blinking lights. receive maps incoming messages through the bindings and tracks
 * held presses, which release lets go of.
 */
package com.brariria.link.controller

import com.brariria.link.controller.ControllerMapping.Action
import com.brariria.link.controller.ControllerMapping.Binding
import com.brariria.link.controller.ControllerMapping.Led

/**
 * One controller playing a set on the decks [decks]: its messages become control inputs and
 * library events, and its lights follow the set's control values. One thread drives it.
 */
class ControllerSession(private val mapping: ControllerMapping, val decks: ControllerDecks = ControllerDecks.AB) {
    /** The set's values; null while not connected, when the lights are left alone. */
    private var values: Map<Int, Float>? = null

    /** Each light's state as last sent; a light missing here is sent on the next pass. */
    private val shown = HashMap<Led, Boolean>()

    /** Controls pressed and not let go. */
    private val held = LinkedHashSet<Int>()

    /** Every light as the set's [values] have it. */
    fun connect(values: Map<Int, Float>, now: Long): List<ByteArray> {
        // Forgetting what was shown makes every light count as changed, so the controller gets its
        // full state.
        shown.clear()
        return sync(values, now)
    }

    /** The lights [values] change. */
    fun sync(values: Map<Int, Float>, now: Long): List<ByteArray> {
        this.values = values
        return lights(now)
    }

    /** Blinking lights follow the clock. */
    fun tick(now: Long): ControllerOutput = ControllerOutput(lights(now), emptyList())

    /** Every light off, as the controller leaves the set. */
    fun disconnect(): List<ByteArray> {
        values = null
        shown.clear()
        // Sent for every light regardless of shown; with values null, tick sends nothing until
        // connect or sync stores values again.
        return mapping.leds.map { it.message(false) }
    }

    /** The let-go of every control still held. */
    fun release(now: Long): List<ControllerEvent.Input> =
        held.map { ControllerEvent.Input(it, 0f, true, now) }.also { held.clear() }

    fun receive(bytes: ByteArray, at: Long, system: Boolean): ControllerOutput {
        // Mappings bind short messages only.
        if (system || bytes.size < 2) return ControllerOutput(emptyList(), emptyList())
        val status = bytes[0].toInt() and 0xFF
        val number = bytes[1].toInt() and 0xFF
        val data = if (bytes.size > 2) bytes[2].toInt() and 0xFF else 0
        // A note off is looked up as the note on of its channel.
        val off = status and 0xF0 == 0x80
        val down = !off && data != 0
        val key = if (off) status or 0x10 else status
        val events = mapping.controls.filter { it.status == key && it.number == number }
            .mapNotNull { event(it, data, down, at) }
        return ControllerOutput(emptyList(), events)
    }

    private fun event(b: Binding, data: Int, down: Boolean, at: Long): ControllerEvent? = when (b.action) {
        // Linear over 0..127: with min 0 and max 1, data 127 gives 1 and data 64 about 0.504.
        Action.VALUE -> ControllerEvent.Input(b.to.id(decks, b.deck, b.code), b.min + (b.max - b.min) * data / 127f, false, at)
        Action.PRESS -> {
            val id = b.to.id(decks, b.deck, b.code)
            // Tracked so release can send a let-go for a press whose up message never arrived.
            if (down) held.add(id) else held.remove(id)
            ControllerEvent.Input(id, if (down) 1f else 0f, true, at)
        }
        // Relative encoding: 1..63 step down that many rows, and 64..127 become data - 128, so 126
        // is -2; 0 yields no event.
        Action.BROWSE -> (if (data < 64) data else data - 128).takeIf { it != 0 }?.let { ControllerEvent.Browse(it) }
        Action.BROWSE_PRESS -> if (down) ControllerEvent.BrowsePress(b.back) else null
        Action.LOAD -> if (down) ControllerEvent.Load(decks.deck(b.deck)) else null
        Action.JUMP -> if (down) ControllerEvent.BeatJump(decks.deck(b.deck), b.beats) else null
    }

    private fun lights(now: Long): List<ByteArray> {
        val values = values ?: return emptyList()
        return mapping.leds.mapNotNull { led ->
            val on = (values[led.to.id(decks, led.deck, led.code)] ?: 0f) != 0f && (!led.blink || now / BLINK_US % 2 == 0L)
            // put returns the previous state, so only changes are sent; a light not yet in shown
            // is always sent.
            if (shown.put(led, on) == on) null else led.message(on)
        }
    }

    private companion object {
        /** Half a blink, in microseconds. */
        const val BLINK_US = 250_000L
    }
}
