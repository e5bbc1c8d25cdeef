package com.brariria.app.session

import kotlinx.coroutines.CompletableDeferred

/** Once the automation is made, starts it on the arrival's set. */
internal class AutoMixStarter(private val autoMade: CompletableDeferred<HostAutoMix>, private val arrival: Arrival) {
    suspend operator fun invoke() {
        // Suspends until the automation exists, then starts it with the arrival's set and used
        // entries.
        autoMade.await().start(arrival.autoSet, arrival.autoUsed)
    }
}
