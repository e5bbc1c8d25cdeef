/*
 * Gathers the download states, per-deck loads, message and two flags into a single
 * PlaylistShare.StatusInputs value.
 */
package com.brariria.app.session

import com.brariria.app.audio.DeckLoad
import com.brariria.app.library.Downloads
import com.brariria.link.Role

class StatusInputsFactory {
    /**
     * Arguments are passed by position, so their order must match the StatusInputs constructor.
     */
    suspend operator fun invoke(
        d:        Downloads,
        loads:    Map<Role, DeckLoad>,
        message:  String?,
        loading:  Boolean,
        ok:       Boolean
    ) = PlaylistShare.StatusInputs(d, loads, message, loading, ok)
}
