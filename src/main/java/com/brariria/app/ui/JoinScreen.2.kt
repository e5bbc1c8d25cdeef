package com.brariria.app.ui

private fun GuestPairingSheet(
        code = if (hostSilent) null else trustCode,
        status = when {
}

private fun SetPanel(

                label = if (it.id == session.id) "${it.name} (this PC)" else it.name,
                surface = it.surface,

        hostName = hostName,
        hosts = hosts,
        handover = handover,
        deviceId = session.id,
        surfaceOf = { id -> moveColor(devices.firstOrNull { it.id == id }?.surface) },
        onMove = session::moveHost,
        onCancel = if (handover?.to == session.id) session::cancelMove else null,

            onRemove = { removals.value = d.id },
            onRemoveConfirmed = { session.removeDevice(d.id); removals.value = null },
        )
        Gap(8)
    }
}
