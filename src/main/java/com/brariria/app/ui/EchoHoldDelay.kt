package com.brariria.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * The echo buttons' hold timer body -- once the hold outlasts
 * [longPress], the controls flip to holding.
 */
internal suspend fun echoHoldDelay(longPress: Long, holding: MutableState<Boolean>) {
    // Cancelling the coroutine before the delay ends leaves holding unchanged.
    delay(longPress)
    holding.value = true
}
