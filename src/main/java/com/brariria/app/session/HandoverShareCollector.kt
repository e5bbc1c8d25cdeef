/*
 * Collects handover statuses and sends each one packed on the handover channel.
 */
package com.brariria.app.session

import kotlinx.coroutines.flow.FlowCollector

/** Shares the handover status with the peers. */
internal class HandoverShareCollector(private val session: HostSession) : FlowCollector<HandoverStatus?> {
    /**
     * Null is sent too, inside SharedHandover.
     */
    override suspend fun emit(value: HandoverStatus?) {
        session.engine.share(Channel.HANDOVER, pack(SharedHandover.serializer(), SharedHandover(value)))
    }
}
