package com.brariria.app.ui

/** [snapCentre] as a knob's snap function. */
internal object SnapCentre : (Float) -> Float {
    /**
     * Lets one shared instance be passed as a knob's snap.
     */
    override fun invoke(raw: Float) = snapCentre(raw)
}
