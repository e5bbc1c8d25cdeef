package com.brariria.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * The pad-mode state: [own] is backed by the given state and holds the
 * owned pad set, if any; [loops] and [short] describe the pads' modes.
 */
class PadMode(val loops: Boolean, val short: Boolean, own: MutableState<OwnPads?>) {
    /**
     * Delegates to the passed state, so writes here also change that state and recompose its
     * readers.
     */
    var own: OwnPads? by own
}
