package com.brariria.app.ui

/** Reference to [snapCentre] used by the paired decks. */
internal val snapCentreRef: (Float) -> Float = ::snapCentre
