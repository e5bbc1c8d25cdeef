package com.brariria.app.session

import com.brariria.link.JoinerEngine

/** Maps a time to the joiner engine's local time for the calibrator. */
private class CalibratorLocalTime(private val engine: JoinerEngine) : (Long) -> Long {
    /**
     * Converts the given time with the engine's own clock mapping.
     */
    override fun invoke(own: Long): Long = engine.localTime(own)
}
