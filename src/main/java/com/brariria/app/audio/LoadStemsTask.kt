package com.brariria.app.audio

import com.brariria.link.Role
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel

/**
 * Ensures the stems of [trackId] are fetched: records their slots in [mask] and announces them to the native
 * engine, passes each ready stem file into [ready] and reports fetch progress on [deck]. [ready] is closed when
 * done or on failure.
 */
internal suspend fun Player.loadStemsTask(
    trackId: String,
    ready: Channel<Pair<String, File>>,
    mask: Ref.IntRef,
    handle: Long,
    fetched: ConcurrentHashMap.KeySetView<String, Boolean>,
    deck: Role,
    loadSerial: Int
) {
    try {
        library.ensureStems(
            trackId,
            true,
            { names ->
                val slots = names.mapNotNull { kinds.slot(it).takeIf { it >= 0 } }
                // Each valid slot sets one bit; slots 0 and 2 give mask 5, and names with no slot
                // add nothing.
                mask.element = slots.fold(0) { acc, s -> acc or (1 shl s) }
                // An empty mask is never announced, so a track with no known stems cannot trigger
                // this error.
                if (mask.element != 0 && !NativeEngine.expectStems(handle, mask.element)) {
                    throw IOException("Stems already set for this track")
                }
            },
            { name, file -> ready.trySend(name to file) },
            { which, fraction ->
                fetched += which
                // Fetching reports only up to half of the load progress, so a fraction of 1 shows
                // as 0.5.
                showLoad(deck, loadSerial, kinds.slot(which), fraction / 2f)
            }
        )
    } finally {
        // Closing in finally ends the consumers' loop whether the fetch succeeds or throws.
        ready.close()
    }
}
