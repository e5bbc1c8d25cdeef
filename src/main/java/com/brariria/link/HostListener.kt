/*
 * Callbacks a host engine makes to its session: peers joining and changing, control events and
 * values, and commands sent by peers.
 */
package com.brariria.link

/** What a [HostEngine] tells its session; called on the engine's callers' threads, never under its lock. */
interface HostListener {
    fun onJoined(peer: PeerInfo)
    fun onPeersChanged()

    /** A control press or move, the host's own (peer 0) as well as the guests'. */
    fun onEvent(peerId: Int, event: ReceivedEvent)
    fun onControlsChanged(values: Map<Int, Float>)
    fun onCommand(peerId: Int, kind: Int, arg: Int, text: String)
}
