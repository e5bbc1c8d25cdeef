/*
 * After four seconds, fails the line-up if it is still starting.
 */
package com.brariria.app.session

import kotlinx.coroutines.delay

internal suspend fun Calibrator.failIfStillStarting() {
    delay(4_000)
    if (_state.value == LineUpState.Starting)
        _state.value = LineUpState.Failed("Couldn't reach the host. Try again.")
}
