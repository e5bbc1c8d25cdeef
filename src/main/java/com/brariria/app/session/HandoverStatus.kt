/*
 * Serializable record of one handover's target, name, stage, optional progress and note.
 */
package com.brariria.app.session

import kotlinx.serialization.Serializable

@Serializable
data class HandoverStatus(
    val to: Int,
    val name: String,
    val stage: HandoverStage,
    val progress: Float = 0f,
    val note: String? = null,
)
