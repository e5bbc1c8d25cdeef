package com.brariria.app.ui

/**
 * The booth mixer's centre snap, as a shared method reference to [snapCentre].
 */
private object BoothMixerSnapCentre : (Float) -> Float by ::snapCentre
