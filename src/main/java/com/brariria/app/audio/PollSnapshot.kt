package com.brariria.app.audio

/**
 * One poll's readings of an output.
 */
internal class PollSnapshot(
    /** The value that was requested. */
    val requested: Int,
    /** The value actually in effect. */
    val actual: Int,
    val running: Boolean,
    val driver: Boolean,
    val latencyMs: Double,
    val lateMs: Double,
    val slackMs: Double,
)
