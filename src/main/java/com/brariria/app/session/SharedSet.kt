/*
 * Pairs a set summary with optional track ids, which decode as null when the payload omits them.
 */
package com.brariria.app.session

import com.brariria.console.SetSummary
import kotlinx.serialization.Serializable

@Serializable
data class SharedSet(val summary: SetSummary, val trackIds: List<String>? = null)
