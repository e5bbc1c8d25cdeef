package com.brariria.app.session

import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * The memory of recorded mixes, kept in one catalogue. Whether a mix *survives*
 * is a flag:
 *  - a saved mix is kept until it is deleted;
 *  - an unsaved one is kept for 24 h.
 *
 * The [file] holds the catalogue as JSON. Writes are synchronous and finish on
 * the spot.
 */
class MixStore(
    private val file: File?,
    /** Clock used for the 24-hour rule. */
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val _mixes = MutableStateFlow(read())
    /** Newest first. */
    val mixes: StateFlow<List<RecordedMix>> = _mixes.asStateFlow()

    /**
     * Ids of saved mixes deleted here, kept beside the catalogue until
     * [forgotten] clears them.
     */
    private val goneFile = file?.let { File(it.path.removeSuffix(".json") + "-deleted.json") }
    // A missing or unreadable file starts with no remembered deletes.
    private var gone: Set<String> = try {
        val g = goneFile
        if (g == null || !g.exists()) emptySet()
        else json.decodeFromString(IDS, g.readText()).toSet()
    } catch (e: Exception) {
        emptySet()
    }

    private fun read(): List<RecordedMix> {
        val all = try {
            if (file == null || !file.exists()) emptyList()
            else json.decodeFromString(LIST, file.readText())
        } catch (e: Exception) {
            emptyList()
        }
        return fresh(all)
    }

    /**
     * The 24-hour rule is enforced at *read* time as well as at write time, so a
     * stale mix never leaks out merely because nothing has poked the store since
     * it expired. Pruning the file itself happens in [prune].
     */
    private fun fresh(all: List<RecordedMix>): List<RecordedMix> {
        val t = now()
        // 86,400,000 ms is 24 h. Unplayable mixes are hidden even when saved.
        return all.filter { it.playable && (it.saved || t - it.at < KEEP_UNSAVED_MS) }
    }

    private fun write(all: List<RecordedMix>) {
        // The flow is updated before the file. If writing fails, memory and disk differ until the
        // next successful write.
        _mixes.value = all
        val f = file ?: return
        try {
            // Written beside the catalogue, then renamed over it.
            val tmp = File(f.path + ".tmp")
            tmp.writeText(json.encodeToString(LIST, all))
            // The rename's result is not checked. If it returns false, the old catalogue stays.
            tmp.renameTo(f)
        } catch (e: Exception) {
            // The previous catalogue stays on disk.
        }
    }

    fun add(m: RecordedMix) {
        synchronized(this) {
            // Unsaved mixes of the same pair are capped: only the 19 newest older
            // ones stay beside the new one.
            var volatilePerPair = 0
            // The list is newest first, so the counter only counts older unsaved mixes of the same
            // pair, in order. Because `&&` short-circuits, the increment runs only for those. The
            // first 19 stay, and the 20th and later are dropped, leaving at most 20 with the new
            // mix.
            val rest = fresh(_mixes.value).filterNot { old ->
                !old.saved && old.from == m.from && old.to == m.to &&
                    ++volatilePerPair >= UNSAVED_PER_PAIR
            }
            // The new mix goes in front to keep the list newest first. Expired mixes are dropped
            // at the same time.
            write(listOf(m) + rest)
        }
    }

    /** Flip the flag: this mix survives from now on, in the library that lists it. */
    fun save(id: String) {
        synchronized(this) {
            if (_mixes.value.any { it.id == id && !it.saved }) {
                write(_mixes.value.map { if (it.id == id) it.copy(saved = true) else it })
            }
        }
    }

    /**
     * Forget a mix. Deleting a saved mix also remembers its id (see
     * [deletedHere]); deleting an unsaved one touches nothing else.
     */
    fun delete(id: String) {
        synchronized(this) {
            // An unknown id changes nothing, including the deleted set.
            val mix = _mixes.value.firstOrNull { it.id == id } ?: return
            write(_mixes.value.filter { it.id != id })
            // The catalogue is written before the deleted set. Each write stands alone.
            if (mix.saved) {
                writeGone(gone + id)
            }
        }
    }

    /** Every delete this store has remembered, until [forgotten] clears it. */
    fun deletedHere(): Set<String> = gone

    /** Stop remembering the delete of [id]. */
    fun forgotten(id: String) {
        synchronized(this) { if (id in gone) writeGone(gone - id) }
    }

    private fun writeGone(ids: Set<String>) {
        gone = ids
        val f = goneFile ?: return
        try {
            f.writeText(json.encodeToString(IDS, ids.toList()))
        } catch (e: Exception) {
            // The previous list stays on disk.
        }
    }

    /** Marks the mix as uploaded. */
    fun uploaded(id: String) = change(id) { it.copy(uploaded = true) }

    /** Marks the mix as saved and records its share link. */
    fun shared(id: String, url: String) = change(id) { it.copy(saved = true, shareUrl = url) }

    private fun change(id: String, f: (RecordedMix) -> RecordedMix) {
        synchronized(this) {
            if (_mixes.value.any { it.id == id }) {
                write(_mixes.value.map { if (it.id == id) f(it) else it })
                return
            }
            // An id no longer held here is remembered as deleted.
            writeGone(gone + id)
        }
    }

    /**
     * Merges the saved mixes of another source into this library. Ids deleted
     * here are skipped; mixes held here are marked saved and uploaded; uploaded
     * mixes missing from [saved] are dropped.
     */
    fun adopt(saved: List<RecordedMix>) {
        synchronized(this) {
            val have = _mixes.value.associateBy { it.id }
            val theirs = saved.filter {
                // Only version 2 entries are merged. Playability is required only for mixes not
                // already held; held ones match by id alone.
                it.id !in gone && it.v == TAPE_VERSION && (have.containsKey(it.id) || it.playable)
            }.associateBy { it.id }
            val kept = _mixes.value.map { m ->
                theirs[m.id]?.let {
                    // A null share link from the other source keeps the local one.
                    m.copy(saved = true, uploaded = true, shareUrl = it.shareUrl ?: m.shareUrl)
                } ?: m
            }
            val added = theirs.values
                .filter { !have.containsKey(it.id) }
                .map { it.copy(saved = true, uploaded = true) }
            // Adopted mixes come first. Uploaded mixes the other source no longer lists are
            // dropped, whether saved or not.
            val next = added + kept.filter { !(it.uploaded && !theirs.containsKey(it.id)) }
            // Skips the file write and the flow update when the merge changed nothing.
            if (next != _mixes.value) {
                write(next)
            }
        }
    }

    /** Drops expired mixes from the catalogue file. */
    fun prune() {
        synchronized(this) {
            val f = fresh(_mixes.value)
            // fresh only removes entries, so a size change means something expired.
            if (f.size != _mixes.value.size) {
                write(f)
            }
        }
    }

    fun get(id: String): RecordedMix? = _mixes.value.firstOrNull { it.id == id }

    /** True when the mix is neither held here nor deleted here. */
    fun needsWhole(id: String): Boolean {
        synchronized(this) {
            return id !in gone && _mixes.value.none { it.id == id }
        }
    }

    /** The newest live-playable mix of the pair, preferring saved ones. */
    fun forPair(from: String, to: String): RecordedMix? {
        val t = now()
        val pair = _mixes.value.filter {
            // The 24-hour check is repeated here because entries in memory may have expired since
            // the last write.
            it.from == from && it.to == to && it.livePlayable &&
                (it.saved || t - it.at < KEEP_UNSAVED_MS)
        }
        // A saved mix wins over any newer unsaved one. The newest is chosen within each group.
        return pair.filter { it.saved }.maxByOrNull { it.at } ?: pair.maxByOrNull { it.at }
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }
        private val LIST = ListSerializer(RecordedMix.serializer())
        private val IDS = ListSerializer(String.serializer())
        /**
         * Defaults are written out so the uploaded JSON lists every field.
         */
        private val upload = Json { encodeDefaults = true }

        /** The mix as uploaded, without the local upload flag and share link. */
        fun uploadJson(m: RecordedMix): String =
            upload.encodeToString(RecordedMix.serializer(), m.copy(uploaded = false, shareUrl = null))

        fun newId(): String = UUID.randomUUID().toString()
    }
}
