package com.brariria.console

/** A build of the app the console offers. */
data class AppBuild(
    val versionCode: Long,
    val version: String,
    val sha256: String,
    val sizeBytes: Long,
    val file: String,
    val notes: String = "",
)
