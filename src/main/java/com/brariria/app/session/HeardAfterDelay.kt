/*
 * After four seconds, finishes a measurement that is still waiting for another round.
 */
package com.brariria.app.session

import kotlinx.coroutines.delay

internal suspend fun Calibrator.heardAfterDelay(sync: Calibrator.Sync) {
    delay(4_000)
    if (sync.waiting) {
        sync.waiting = false
        done(sync)
    }
}
