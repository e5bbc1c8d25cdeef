package com.brariria.app.ui

// the level slider snaps through the stem grid's level quantizer
private val levelSnap: (Float) -> Float = ::snapLevel
