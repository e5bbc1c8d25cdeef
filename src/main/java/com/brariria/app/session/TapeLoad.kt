package com.brariria.app.session

import com.brariria.app.audio.NativeEngine
import kotlinx.serialization.Serializable

/**
 * One deck's loaded track: the deck, its frame position, the track id and the
 * track's timing values.
 */
@Serializable
data class TapeLoad(
  val deck: Int,
  val frame: Long,
  val trackId: String = "",
  val rate: Int,
  val bpm: Double,
  val firstBeatMs: Double,
  val lowMs: Double,
  val highMs: Double,
) {
  companion object {
    /**
     * Parse a flat array of 8 numbers per deck ([ids] maps slot → `trackId`; slots
     * without an id get an empty one). The number at offset 2 of each group is not
     * read; the id comes from [ids] instead.
     */
    fun of(numbers: DoubleArray, ids: List<String>): List<TapeLoad> {
      val stride = NativeEngine.TAPE_LOAD
      // Trailing numbers that don't fill a whole group of 8 are dropped by the integer division;
      // 20 numbers give 2 loads and the last 4 are ignored.
      return List(numbers.size / stride) { i ->
        val v = numbers.copyOfRange(i * stride, (i + 1) * stride)
        // Doubles are truncated toward zero for deck, frame and rate, so 2.9 becomes deck 2.
        TapeLoad(
          deck = v[0].toInt(),
          frame = v[1].toLong(),
          trackId = ids.getOrElse(i) { "" },
          rate = v[3].toInt(),
          bpm = v[4],
          firstBeatMs = v[5],
          lowMs = v[6],
          highMs = v[7],
        )
      }
    }
  }
}
