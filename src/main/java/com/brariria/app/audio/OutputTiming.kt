package com.brariria.app.audio

import com.brariria.link.LineUp

/** Output timing: the driver and the line-up needs. */
data class OutputTiming(val driver: Long?, val needs: List<LineUp.Need>)
