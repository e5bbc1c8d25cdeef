package com.brariria.app.session

import com.brariria.app.audio.Decoder
import com.brariria.app.audio.NativeEngine
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Fetches [deck]'s stems from the library, decodes each one and attaches it
 * to the engine under [handle]. [part] is told how far along *this deck's*
 * stems are. Returns once all of them are attached.
 */
internal suspend fun HandoverPreparer.getStems(
    deck: PrepareDeck,
    handle: Long,
    part: (Float) -> Unit,
) {
    // Keyed by stem slot, so a repeated report for the same stem overwrites its entry instead of
    // adding to the total.
    val progress = ConcurrentHashMap<Int, Float>() // kind slot → 0..1
    fun show() {
        // Divides by the number of stems the deck expects. Two expected stems, one fully done and
        // one half downloaded, give (1 + 0.25) / 2 = 0.625. With no stems expected, the divisor is
        // held at 1 to avoid dividing by zero.
        part(progress.values.sum() / deck.stems.countOneBits().coerceAtLeast(1))
    }
    // Each stem decodes on its own as soon as the library hands it over, so
    // one slow or large stem doesn't hold up the rest of its deck.
    val readyStems = Channel<Pair<String, File>>(Channel.UNLIMITED)
    coroutineScope {
        launch {
            try {
                library.ensureStems(
                    deck.trackId,
                    true,
                    { names ->
                        val mask = names.map { kinds.slot(it) }
                            .filter { it >= 0 }
                            .fold(0) { bits, kind -> bits or (1 shl kind) }
                        // Every stem the deck expects must be in the library.
                        if (mask != deck.stems) {
                            throw IOException("${deck.deck.label}'s stems aren't all in the library")
                        }
                        // Tell the native side which slots to expect before any stem is attached.
                        if (!NativeEngine.expectStems(handle, mask)) throw IOException("Stems already set")
                    },
                    { name, file ->
                        readyStems.trySend(name to file)
                    },
                    { name, f ->
                        kinds.slot(name).takeIf { it >= 0 }?.let { kind ->
                            progress[kind] = f / 2     // the download is half the stem
                            show()
                        }
                    },
                )
            } finally {
                // Closing the channel in finally ends the receiving loop below even when the
                // library call throws, so the scope never waits forever.
                readyStems.close()
            }
        }
        // The loop keeps the scope busy until the channel closes, and each decode runs in its own
        // child coroutine.
        for ((name, file) in readyStems) {
            val kind = kinds.slot(name)
            // Files for slots this deck doesn't expect are skipped.
            if (kind >= 0 && (deck.stems and (1 shl kind)) != 0) {
                launch {
                    var lengthMs = 0L
                    Decoder(file, 0.0, 0.0, true, false).run(
                        { attached, f ->
                            lengthMs = f
                            NativeEngine.attachStem(handle, kind, attached)
                        },
                        { done ->
                            if (lengthMs > 0) {
                                // Second half of the stem: decoding. The download was the first.
                                progress[kind] = 0.5f + 0.5f * (done.toFloat() / lengthMs.toFloat()).coerceIn(0f, 1f)
                                show()
                            }
                        },
                    )
                    // Set to 1 after the decoder returns, even if no length was ever
                    // reported.
                    progress[kind] = 1f
                    show()
                }
            }
        }
    }
}
