/*
 * Shares each emitted device list with the peers on the devices channel.
 */
package com.brariria.app.session

import kotlinx.coroutines.flow.FlowCollector

internal class DeviceShareCollector(private val session: HostSession) : FlowCollector<List<SharedDevice>> {
    override suspend fun emit(value: List<SharedDevice>) {
        // Wrapped whole in SharedDevices before packing.
        session.engine.share(Channel.DEVICES, pack(SharedDevices.serializer(), SharedDevices(value)))
    }
}
