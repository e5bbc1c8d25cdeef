package com.brariria.app.ui

/** ZOOM WINDOW OVER THE TRACK; START AND END ARE WHOLE-TRACK FRACTIONS. */
data class WaveWindow(val start: Float, val end: Float) {
    val span get() = end - start
    // MAPS 0..1 ACROSS THE WINDOW TO A WHOLE-TRACK FRACTION.
    fun at(x: Float) = start + x.coerceIn(0f, 1f) * span

    companion object {
        val WHOLE = WaveWindow(0f, 1f)
    }
}
