package com.brariria.app.ui

/**
 * The pad sets a [PadMode] can own.
 */
enum class OwnPads { JUMP, FX }
