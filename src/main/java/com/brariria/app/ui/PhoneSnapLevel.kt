package com.brariria.app.ui

/**
 * The phone mixer's level snap, as a shared method reference to [snapLevel].
 */
private object PhoneSnapLevel : (Float) -> Float by ::snapLevel
