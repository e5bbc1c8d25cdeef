package com.brariria.app.session

import com.brariria.app.audio.TakeOver
import com.brariria.link.DeckTrack
import com.brariria.link.Role

/** One committed handshake: the set's id, its private key, and what the set carries
 * (controls, decks, token lanes, Auto Mix). */
class Arrival(
  /// The set's id.
  val setId: ByteArray,
  /// The set's private key.
  val privateKey: ByteArray,
  val controls: Map<Int, Float>,
  val decks: Map<Role, DeckTrack>,
  /// Token lanes.
  val tokens: List<ByteArray>,
  /// Auto Mix state.
  val autoOn: Boolean,
  val autoSet: String?,
  val autoUsed: List<String>,
  /// Builds the take-over from a callback that receives a boolean result.
  val takeOver: ((Boolean) -> Unit) -> TakeOver,
)
