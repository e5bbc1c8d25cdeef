package com.brariria.app.session

import com.brariria.link.JoinerEngine

/** Sends a calibrator's command through the joiner engine. */
private class CalibratorCommand(private val engine: JoinerEngine) : (Int, Int, String) -> Unit {
    /**
     * Hands the arguments on unchanged; nothing is checked here first.
     */
    override fun invoke(what: Int, value: Int, text: String) = engine.command(what, value, text)
}
