package com.brariria.app.library

import com.brariria.console.CueChange
import kotlinx.serialization.Serializable

/** A track's cue edits that have not been confirmed as sent, keyed by the track's id. */
@Serializable
internal data class UnsentCues(val trackId: String, val changes: List<CueChange>)
