/*
 * Feeds stem decoding into the native engine: opening a stem stores its length in ms in a shared
 * LongRef and attaches it to a slot, and later progress is scaled by that length.
 */
package com.brariria.app.audio

import com.brariria.link.HostEngine
import com.brariria.link.Role
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

class Player(
    internal val host: HostEngine,
    private val library: Library,
    decoders: DecoderFactory,
    buffers: StemBuffers,
    laneBuilder: PeakLaneBuilder,
    private val scope: CoroutineScope,
    outputSampleRate: Int,
) {
    private val engine = NativeEngine.create(outputSampleRate)

    private val decoders = decoders
    private val buffers = buffers
    private val laneBuilder = laneBuilder

private fun onStemFailed(decoder: Decoder, error: Throwable) { decoder.cancel() }

private fun onStemOpened(
    length: Ref.LongRef, handle: Long, slot: Int, stem: Long, ms: Long,
) {
    length.element = ms
    NativeEngine.attachStem(handle, slot, stem)
}

private fun onStemProgress(
    me: Job, decoder: Decoder, length: Ref.LongRef, deck: Role,
    loadSerial: Int, slot: Int, from: Float, ms: Long,
) {
    // An inactive job cancels the decoder instead of reporting progress.
    if (!me.isActive) decoder.cancel()
    else if (length.element > 0)
        // Maps progress into the range from..1, so from 0.5, ms 500 and length 1000 give 0.75.
        // Nothing is reported while the length is not above zero.
        showLoad(deck, loadSerial, slot, from + (1f - from) * (ms.toFloat() / length.element).coerceIn(0f, 1f))
}

private companion object {

    val DECKS = listOf(Role.Left, Role.Right)
}

}
