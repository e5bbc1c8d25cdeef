package com.brariria.app.audio

import com.brariria.app.library.Library
import kotlinx.coroutines.CoroutineScope

// This excerpt shows the link-value mapping, deck lookups and the track loading pipeline of the Player class.
// Members declared in other parts, used here:
//   private fun index(deck: Role): Int
//   private fun channelOf(deck: Role): Int
//   private fun deckFor(ch: Int): Role
//   private fun mixerFor(code: Int): Int
//   private fun say(deck: Role, track: Track, text: String? = null, failed: Boolean = false)
//   private fun onDecoded(deck: Role, detail: TrackDetail, track: Track, decoder: Decoder, grid: BeatGrid?,
//                         wave: ByteArray, levels: TrackLevels?, start: Long, stop: Long): Int
//   private fun onLevelsFirst(deck: Role, loadedAs: Int, levels: ZoomLevels)
//   private fun onLevelsSecond(deck: Role, loadedAs: Int, levels: ZoomLevels)
class Player(
    private val library: Library,
    private val scope: CoroutineScope,
    private val engine: Long,
) {
    private val stemsOn = IntArray(8)
}
