/*
 * Calls host.syncMixes() once per emitted value and ignores the value itself.
 */
package com.brariria.app.session

import kotlinx.coroutines.flow.FlowCollector

class MixSyncCollector(
    private val host: HostAutoMix,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        host.syncMixes()
    }
}
