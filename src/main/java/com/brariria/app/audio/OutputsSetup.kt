package com.brariria.app.audio

import com.brariria.link.AudioBus

/** Output setup: bus assignments plus trims. */
data class OutputsSetup(
    val assigned: Map<String, Set<AudioBus>>,
    val trims: Map<String, Int>,
)
