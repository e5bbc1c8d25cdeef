package com.brariria.app.session

import com.brariria.app.audio.ZoomWave
import com.brariria.link.DeckTrack
import com.brariria.link.Role
import kotlinx.serialization.Serializable

/**
 * Description of one loaded deck track, carried in the saved-set snapshot.
 * The overview wave and, when present, the analysed ZoomWave are stored
 * inline as base64 strings.
 */
@Serializable
data class CarriedDeck(
    val deck: Role, val trackId: String, val serial: Int, val loadId: Int,
    val title: String, val artist: String, val durationMs: Int,
    val bpm: Float? = null, val wave: String = "", val firstBeatMs: Float = 0f,
    val key: String = "", val stems: Int = 0,
    val zoom: String? = null,            // base64 ZoomWave bytes
) {
    /**
     * Rebuilds the DeckTrack from the flat fields, decoding the overview wave back to bytes; an
     * empty wave string decodes to an empty array.
     */
    fun track() = DeckTrack(serial, title, artist, durationMs, bpm, b64d(wave), firstBeatMs, key)
    /**
     * Returns null when no zoom wave was carried; an empty string here would still go through
     * unpack, so absence must stay null rather than "".
     */
    fun zoomWave(): ZoomWave? = zoom?.let { ZoomWave.unpack(b64d(it)) }
    /**
     * Stems count and loadId are not part of DeckTrack, so callers pass them separately.
     */
    companion object {
        // The zoom wave is only kept when it belongs to the same track serial.
        fun of(deck: Role, trackId: String, t: DeckTrack, loadId: Int, stems: Int, zoom: ZoomWave?) =
            CarriedDeck(deck, trackId, t.serial, loadId, t.title, t.artist, t.durationMs,
                t.bpm, b64(t.wave), t.firstBeatMs, t.key, stems,
                zoom?.takeIf { it.serial == t.serial }?.let { b64(it.pack()) })
    }
}
