package com.brariria.app.audio

import com.brariria.link.Role

import java.io.File
import java.util.concurrent.ConcurrentHashMap

// The inputs for decoding one stem file while loadStems() runs.
internal class StemDecodeTask(
    val player: Player,
    val deck: Role,
    val loadSerial: Int,
    val handle: Long,
    val slot: Int,
    val file: File,
    /** Names of the stems that were fetched. */
    val fetched: ConcurrentHashMap.KeySetView<String, Boolean>,
    val name: String,
) {
    /** Decodes this stem; a fetched stem starts its progress at half. */
    suspend fun decode() {
        // A stem named in the fetched set starts at half progress, so the decode fills only the
        // remaining half.
        val progress = if (name in fetched) 0.5f else 0f
        player.decodeStem(deck, loadSerial, handle, slot, file, progress)
    }
}
