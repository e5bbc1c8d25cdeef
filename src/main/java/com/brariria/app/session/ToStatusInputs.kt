package com.brariria.app.session

/** Raggruppa i 5 flussi in input dello stato. */
private suspend fun toStatusInputs(
    d: com.brariria.app.library.Downloads,
    loads: Map<com.brariria.link.Role, com.brariria.app.audio.DeckLoad>,
    message: String,
    loading: Boolean,
    ok: Boolean,
) = PlaylistShare.StatusInputs(d, loads, message, loading, ok)
