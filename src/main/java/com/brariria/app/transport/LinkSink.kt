package com.brariria.app.transport

import com.brariria.link.Path

/** Receives a transport's paths and the packets that arrive on them. */
interface LinkSink {
    fun onPacket(path: Path, packet: ByteArray)
    /**
     * Adds a route over which packets for the link may be sent.
     */
    fun addPath(path: Path)
    fun onPathClosed(path: Path)

    /** Whether this path has been heard on; true unless overridden. */
    fun heardOn(path: Path): Boolean = true
}
