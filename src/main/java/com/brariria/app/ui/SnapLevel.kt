package com.brariria.app.ui

/** [snapLevel] as a knob's snap function. */
internal object SnapLevel : (Float) -> Float {
    /**
     * Lets one shared instance be passed as a knob's snap.
     */
    override fun invoke(raw: Float) = snapLevel(raw)
}
