package com.brariria.app.library

import com.brariria.app.session.PhoneSettings

/** The storage caps offered, in GB: the steps that fit the disk, then 0 for no cap. */
object StorageStops {
    private val STEPS = listOf(1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000)

    fun of(totalBytes: Long): List<Int> = STEPS.filter { it * 1_000_000_000L < totalBytes } + PhoneSettings.UNLIMITED

    /** The stop for [gb]: the first at or above it, else the last (no cap). */
    fun indexOf(stops: List<Int>, gb: Int): Int =
        stops.indexOfFirst { gb > 0 && it >= gb }.takeIf { it >= 0 } ?: stops.lastIndex
}
