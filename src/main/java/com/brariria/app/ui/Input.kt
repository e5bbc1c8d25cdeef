/*
 * Defines the single sink that every stem control writes to, as one abstract call taking a control
 * id, a value, a reliability flag and an optional press time. The other methods are defaults that
 * fill in arguments and route into that call, so an implementation only supplies one lambda.
 */
package com.brariria.app.ui

import com.brariria.link.Control
import com.brariria.link.Role

/**
 * Where a surface sends its control changes: the session's input, as `Input(session::input)`.
 * [at] is the press time on the local clock, or null for now.
 */
fun interface Input {
    operator fun invoke(control: Int, value: Float, reliable: Boolean, at: Long?)

    /**
     * Leaving out the time passes null, so the change counts as happening now.
     */
    operator fun invoke(control: Int, value: Float, reliable: Boolean = true) = invoke(control, value, reliable, null)

    /**
     * Sends the value reliably, exactly as `set` does.
     */
    fun send(control: Int, value: Float) = invoke(control, value, true)

    fun set(control: Int, value: Float) = invoke(control, value, true)

    /** Jumps [deck] to [fraction] of its track (deck control 7). */
    fun seek(deck: Role, fraction: Float, reliable: Boolean = true) = invoke(Control.id(deck, 7), fraction, reliable)

    /** Turns a switch the other way from [current]: 0 when on, 1 when off. */
    fun cue(control: Int, current: Boolean) = invoke(control, if (current) 0f else 1f, true)
}
