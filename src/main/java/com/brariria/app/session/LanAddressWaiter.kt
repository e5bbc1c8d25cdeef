package com.brariria.app.session

import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

// Suspends until the HostSession reports its LAN address, then returns it.
class LanAddressWaiter(private val host: HostSession) {
    /**
     * Null means no address yet; the first non-null value ends the wait, so an address that never
     * arrives suspends forever.
     */
    suspend fun run(): String = host.lanAddress.filterNotNull().first()
}
