package com.brariria.app.transport

import com.brariria.link.LinkKind

/**
 * The USB join link where no cable support exists: it reports itself as
 * unsupported and never connects.
 */
class UsbJoinLink(sink: LinkSink, setId: ByteArray) :
    Transport(LinkKind.USB) {
    init {
        // Set in init so the flag is false before start() is ever called.
        supported = false
    }

    val shown: Boolean get() = false

    override fun start() {
        status = "Not on Windows"
    }

    fun attach() {}

    override fun stop() {}
}
