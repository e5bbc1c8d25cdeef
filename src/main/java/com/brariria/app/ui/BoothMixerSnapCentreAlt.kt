package com.brariria.app.ui

/**
 * Same snap as BoothMixerSnapCentre, held as a separate object instance.
 */
private object BoothMixerSnapCentreAlt : (Float) -> Float by ::snapCentre
