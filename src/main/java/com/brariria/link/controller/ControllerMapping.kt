/*
 * Holds one controller model's bindings and lights as decoded from JSON. Each binding and light
 * turns its hex MIDI text into a status and a number when built. Its section turns a deck pair, a
 * side and a code into a control id, so one mapping serves either deck pair. ControllerSession
 * walks these lists to turn incoming bytes into events and control values into light messages.
 */
package com.brariria.link.controller

import com.brariria.link.Control
import com.brariria.link.Role
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json

/**
 * How one controller model speaks MIDI: the devices it is ([midiNames], found within a device's
 * name, any case), what its controls do and which control each of its lights shows.
 *
 * A binding names its message in hex, status then note or controller number: "B0 13" is
 * controller 19 on channel 1, "90 0B" note 11 on channel 1 (the note's off message and its on at
 * velocity 0 let go). It points at a control by section ("deck", "channel" for the deck's mixer
 * channel, "mixer", "fx"), side of the deck pair ("deck": 0 left, 1 right) and code, and says what
 * it does ("do"):
 * - "value": a fader or knob, 0..127 spread over min..max;
 * - "press": a button, 1 while held and 0 on release;
 * - "browse": a relative knob moving the library pick (1..63 down, 65..127 up);
 * - "browsePress": a press on it, "back" letting go of the pick;
 * - "load": the pick onto the side's deck;
 * - "jump": the side's deck by "beats".
 * A light is lit while its control is not 0 (with "blink", blinking then) and is sent as its
 * message with 127 on and 0 off.
 */
@Serializable
class ControllerMapping internal constructor(
    val name: String,
    private val midiNames: List<String>,
    internal val controls: List<Binding> = emptyList(),
    internal val leds: List<Led> = emptyList(),
) {
    /**
     * Matches when any listed name is a case-insensitive substring of the device name; an empty
     * list never matches.
     */
    fun matches(deviceName: String): Boolean = midiNames.any { deviceName.contains(it, ignoreCase = true) }

    @Serializable
    internal enum class Section {
        @SerialName("deck") DECK,
        @SerialName("channel") CHANNEL,
        @SerialName("mixer") MIXER,
        @SerialName("fx") FX;

        /**
         * Resolves a section-relative code to a control id: with CD, side 1 names DECK_D, so a
         * DECK binding with code 1 becomes Control.id(DECK_D, 1).
         */
        fun id(decks: ControllerDecks, side: Int, code: Int): Int = when (this) {
            DECK -> Control.id(decks.deck(side), code)
            // Channel codes are offsets added to the deck's mixer channel, so one binding follows
            // whichever deck the side names.
            CHANNEL -> Control.id(Role.MIXER, Control.channel(decks.deck(side)) + code)
            MIXER -> Control.id(Role.MIXER, code)
            FX -> Control.id(Role.BEAT_FX, code)
        }
    }

    @Serializable
    internal enum class Action {
        @SerialName("value") VALUE,
        @SerialName("press") PRESS,
        @SerialName("browse") BROWSE,
        @SerialName("browsePress") BROWSE_PRESS,
        @SerialName("load") LOAD,
        @SerialName("jump") JUMP,
    }

    @Serializable
    internal class Binding(
        private val midi: String,
        @SerialName("do") val action: Action,
        val to: Section = Section.DECK,
        val deck: Int = 0,
        val code: Int = 0,
        val min: Float = 0f,
        val max: Float = 1f,
        val beats: Float = 0f,
        val back: Boolean = false,
    ) {
        /**
         * Read from the first two hex tokens, so "B0 13" gives 176 and 19; receive compares
         * incoming bytes against these.
         */
        @Transient val status: Int = byte(midi, 0)
        @Transient val number: Int = byte(midi, 1)
    }

    @Serializable
    internal class Led(
        private val midi: String,
        val to: Section = Section.DECK,
        val deck: Int = 0,
        val code: Int,
        val blink: Boolean = false,
    ) {
        @Transient private val status: Int = byte(midi, 0)
        @Transient private val number: Int = byte(midi, 1)

        /**
         * Always three bytes, with the last fixed at 127 or 0.
         */
        fun message(on: Boolean): ByteArray = byteArrayOf(status.toByte(), number.toByte(), if (on) 127 else 0)
    }

    companion object {
        /**
         * Uses the default Json configuration, so unknown keys fail the decode, as does a light
         * without code.
         */
        fun parse(json: String): ControllerMapping = Json.decodeFromString(serializer(), json)

        /**
         * Splits on single spaces and reads base 16; a non-hex token or fewer than two tokens
         * throws while the binding or light is being built.
         */
        private fun byte(midi: String, i: Int): Int = midi.trim().split(' ')[i].toInt(16)
    }
}
