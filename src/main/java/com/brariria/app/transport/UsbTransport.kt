package com.brariria.app.transport

import com.brariria.link.LinkKind

/**
 * The USB path where no cable support exists: it reports itself as
 * unsupported and never connects.
 */
class UsbTransport(@Suppress("UNUSED_PARAMETER") sink: LinkSink) :
    Transport(LinkKind.USB) {
    init {
        // Reports unsupported from construction; start() only sets a status line.
        supported = false
    }

    override fun start() {
        status = "Not on Windows"
    }

    override fun stop() {}
}
