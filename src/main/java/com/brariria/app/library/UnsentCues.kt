package com.brariria.app.library

import com.brariria.console.CueChange
import kotlinx.serialization.Serializable

/** A set's cue edits that have not been confirmed as sent, keyed by the set's id. */
@Serializable
private data class UnsentCues(val id: String, val changes: List<CueChange>)
