package com.brariria.app.session

import kotlinx.serialization.Serializable

/** Where a handover stands. */
@Serializable
enum class HandoverStage { PREPARING, MOVING, DONE, FAILED }
