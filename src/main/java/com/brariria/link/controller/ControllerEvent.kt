/*
 * Events a controller session emits for the set and the library, plus the bundle one session step
 * returns: the light MIDI to send back and those events.
 */
package com.brariria.link.controller

import com.brariria.link.Role

/** What a controller asks of the set and of the library. */
sealed class ControllerEvent {
    /** A control moved; [at] is when the message arrived, on the systemMicros clock. */
    class Input(val control: Int, val value: Float, val reliable: Boolean, val at: Long?) : ControllerEvent()

    /** The browse knob turned [steps] rows, down the list when positive. */
    class Browse(val steps: Int) : ControllerEvent()

    /**
     * A press on the browse knob; [back] is copied from the binding's back flag.
     */
    class BrowsePress(val back: Boolean) : ControllerEvent()

    /** Load the library's pick onto [deck]. */
    class Load(val deck: Role) : ControllerEvent()

    /**
     * Move [deck] by [beats], copied from the binding's beats field.
     */
    class BeatJump(val deck: Role, val beats: Float) : ControllerEvent()
}

/** A session step's result: the MIDI to send to the controller and the events for the set. */
class ControllerOutput(val midi: List<ByteArray>, val events: List<ControllerEvent>)
