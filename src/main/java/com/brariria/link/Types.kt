/*
 * Value types shared by the link layer: the microsecond clock, roles, link kinds and audio buses
 * with their wire numbers and bit masks, the Path interface that transports implement, and data
 * classes for peer, link, deck and audio state. Wire numbers and bits cross between devices, so
 * changing one on a single side breaks the other.
 */
package com.brariria.link

/**
 * Monotonic clock in microseconds. The native engine reads the same clock for timeline starts,
 * chirp and command times, so values pass between the two unchanged.
 */
fun systemMicros(): Long = System.nanoTime() / 1000

/**
 * What a device shows and plays in a set. The decks come first, A to D, so their ordinal is the
 * native deck index. [wire] is the number sent in commands and invites; 0xFF means no role.
 */
enum class Role(val label: String, val wire: Int) {
    DECK_A("Deck A", 0), DECK_B("Deck B", 1), DECK_C("Deck C", 2), DECK_D("Deck D", 3),
    MIXER("Mixer", 4), MIXER_CD("Mixer C/D", 5), BEAT_FX("Beat FX", 6),
    PLAYLIST("Playlist", 7), WAVEFORM("Waveform", 8);

    /**
     * Relies on the four decks being declared first; reordering the entries changes isDeck and
     * deckIndex.
     */
    val isDeck: Boolean get() = ordinal <= 3
    val isMixer: Boolean get() = this == MIXER || this == MIXER_CD

    /** A deck's index 0..3; -1 for the other roles. */
    val deckIndex: Int get() = if (isDeck) ordinal else -1

    /** "A".."D" for decks, else the first letter of the label. */
    val letter: String get() = if (isDeck) label.takeLast(1) else label.take(1)

    /** Decks A and C stand on the left of their mixer. */
    val leftSide: Boolean get() = this == DECK_A || this == DECK_C

    /** The other deck on the same mixer (A and B, C and D); other roles are their own partner. */
    val partner: Role get() = when (this) {
        DECK_A -> DECK_B; DECK_B -> DECK_A; DECK_C -> DECK_D; DECK_D -> DECK_C
        else -> this
    }

    /** The two decks a mixer serves; the mixer's own pair for a deck. */
    val mixerDecks: Pair<Role, Role> get() =
        if (this == MIXER_CD || this == DECK_C || this == DECK_D) DECK_C to DECK_D else DECK_A to DECK_B

    companion object {
        val DECKS: List<Role> = listOf(DECK_A, DECK_B, DECK_C, DECK_D)
        /**
         * A linear search over entries. An unknown number gives null, which the shown callers
         * treat as a rejected packet or invite, or as keeping the current role.
         */
        fun fromWire(w: Int): Role? = entries.firstOrNull { it.wire == w }
        /**
         * Throws IndexOutOfBoundsException outside 0..3.
         */
        fun deck(index: Int): Role = DECKS[index]
    }
}

/** The kinds of link a device can reach the host over. [bit] is stable: masks cross the wire. */
enum class LinkKind(val bit: Int, val fast: Boolean, val label: String) {
    /**
     * The bits are distinct powers of two, so kinds OR into one byte. fast decides audio fitness
     * and the routing penalty in Route.best.
     */
    WIFI_AWARE(1, true, "Wi-Fi Aware"),
    LAN(2, true, "Wi-Fi"),
    BLUETOOTH(4, false, "Bluetooth"),
    USB(8, true, "USB cable"),
    WEB(16, true, "Internet"),
    LOCAL(32, true, "This device");

    companion object {
        fun mask(kinds: Collection<LinkKind>): Int = kinds.fold(0) { m, k -> m or k.bit }
    }
}

/** One route to one remote device. Implementations compare equal for the same route. */
interface Path {
    /**
     * Routes and downstream maps are keyed on Path, so equals and hashCode must stay stable for a
     * route's whole life.
     */
    val kind: LinkKind

    /** Hands a packet on without blocking; false when it could not be queued. */
    fun send(packet: ByteArray): Boolean
}

/** The host's two outputs a guest can listen to; [wire] is also the native bus index. */
enum class AudioBus(val wire: Int, val label: String) {
    MAIN(0, "Main"), CUE(1, "Cue");

    /**
     * MAIN is bit 1 and CUE is bit 2; of(3) gives both buses and of(0) none.
     */
    val bit: Int get() = 1 shl wire

    companion object {
        fun fromWire(w: Int): AudioBus? = entries.firstOrNull { it.wire == w }
        fun mask(buses: Collection<AudioBus>): Int = buses.fold(0) { m, b -> m or b.bit }
        fun of(mask: Int): Set<AudioBus> = entries.filter { mask and it.bit != 0 }.toSet()
    }
}

enum class PeerState { CONNECTED, OFFLINE, LEFT, REFUSED }

/**
 * DENIED, ENDED and LOST are final: the guest engine ignores packets and ticks once it reaches one
 * of them.
 */
enum class JoinState { CONNECTING, JOINING, CONNECTED, DENIED, ENDED, LOST }

/**
 * One link to the other side as measured: [via] is the relaying peer's id, null when direct;
 * [firstShare] is the share (0..1) of packets this link delivered first.
 */
data class LinkInfo(
    val kind: LinkKind,
    val via: Int?,
    val up: Boolean,
    val rttMs: Float?,
    val jitterMs: Float?,
    val lossPercent: Int?,
    val firstShare: Float,
)

/** A device in the set as the host sees it. Id 0 is the host itself. */
data class PeerInfo(
    val id: Int,
    val name: String,
    val surface: Role,
    val state: PeerState,
    val links: List<LinkInfo>,
    val listening: Set<AudioBus>,
    val eventLatencyMs: Double?,
    val deliveryFailures: Int,
)

/** The guest's view of its own connection; [relaying] is a [LinkKind] mask. */
data class JoinerInfo(
    val state: JoinState,
    val surface: Role,
    val links: List<LinkInfo>,
    val hostSilent: Boolean,
    val relaying: Int,
    val deliveryFailures: Int,
    val droppedBooth: Boolean,
)

/** A control change as it reached the host; [sentAt] is on the host's [systemMicros] clock. */
data class ReceivedEvent(val control: Int, val value: Float, val sentAt: Long)

/** One block of host audio; [playAt] and [sentAt] are on the host's clock. */
class AudioBlock(
    val bus: AudioBus,
    val block: Long,
    val gen: Int,
    val playAt: Long,
    val sentAt: Long,
    val data: ByteArray,
)

/** Meter levels 0..255 of the four channels and the main pair. */
data class Levels(
    val a: Int = 0, val b: Int = 0, val c: Int = 0, val d: Int = 0,
    val mainL: Int = 0, val mainR: Int = 0,
)

/** The track on a deck; [serial] changes with every load. */
data class DeckTrack(
    val serial: Int,
    val title: String,
    val artist: String,
    val durationMs: Int,
    val bpm: Float?,
    val wave: ByteArray,
    val firstBeatMs: Float,
    val key: String,
) {
    /**
     * A track whose duration is unknown (0) counts as not loaded.
     */
    val loaded: Boolean get() = durationMs > 0
}

/** Where a deck's track was at [at] (local [systemMicros]) and how fast it moves. */
data class DeckPlayhead(
    val serial: Int,
    val positionMs: Double,
    val at: Long,
    val rate: Float,
    val playing: Boolean,
) {
    /**
     * Extrapolates linearly at rate while playing: 60000 ms at 1 s, at rate 1.02, read at 3 s
     * gives 62040 ms.
     */
    fun positionAt(nowMicros: Long): Double =
        if (playing) positionMs + (nowMicros - at) / 1000.0 * rate else positionMs
}

data class DeckView(val track: DeckTrack, val playhead: DeckPlayhead?)
