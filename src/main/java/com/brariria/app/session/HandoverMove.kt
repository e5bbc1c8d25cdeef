/*
 * Serializable record of an invite string, an Int target and a name, which pack and unpack can
 * encode as JSON bytes.
 */
package com.brariria.app.session

import kotlinx.serialization.Serializable

@Serializable
data class HandoverMove(val invite: String, val to: Int, val name: String)
