/*
 * Wraps a list of mix summaries for serialization; a payload without the list decodes to an empty
 * list.
 */
package com.brariria.app.session

import kotlinx.serialization.Serializable

@Serializable
data class SharedMixes(val mixes: List<MixSummary> = emptyList())
