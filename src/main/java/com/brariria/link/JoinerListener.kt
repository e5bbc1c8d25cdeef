/*
 * Callbacks a guest engine makes to its session: state changes, control values, deck views, host
 * audio, shared-channel data, commands and relay requests.
 */
package com.brariria.link

/** What a [JoinerEngine] tells its session; called on the engine's callers' threads, never under its lock. */
interface JoinerListener {
    fun onStateChanged(state: JoinState)
    fun onEvent(event: ReceivedEvent)
    fun onControlsChanged(values: Map<Int, Float>)
    fun onDecksChanged(decks: Map<Role, DeckView>)

    /** A block of host audio; [arrived] is when it came, on the host's clock like [AudioBlock.sentAt]. */
    fun onAudio(block: AudioBlock, arrived: Long)
    fun onShared(channel: Int, data: ByteArray)
    fun onCommand(kind: Int, arg: Int, text: String)

    /** The host asks this guest to relay over the link kinds in [kinds]; [hostKinds] are the host's own. */
    fun onBridge(kinds: Int, hostKinds: Int)
}
