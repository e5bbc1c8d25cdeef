package com.brariria.app.session

import com.brariria.console.SetSummary
import com.brariria.console.Track
import java.util.HashMap
import java.util.concurrent.CancellationException

/** Loads each set's tracks in turn. A set whose load fails gets a null entry
 *  instead of failing the whole share. */
internal class PlaylistShareTrackLoader(private val share: PlaylistShare) {

    /** Loads each set's tracks, then publishes the set→ids map and the pool of loaded tracks. */
    internal suspend operator fun invoke(sets: List<SetSummary>?) {
        // Null sets leave both setTracks and members untouched.
        if (sets == null) return
        val loaded = HashMap<String, List<String>?>()
        val pool = HashMap<String, Track>()
        for (set in sets) {
            // A duplicate set id overwrites the earlier entry in the map.
            loaded[set.id] = try {
                // Tracks shared by several sets land once in the pool, keyed by id, so the last
                // loaded copy wins.
                share.library.setTracks(set.id).map { pool[it.id] = it; it.id }
            } catch (e: CancellationException) {
                throw e // never swallow cancellation
            } catch (_: Exception) {
                null // couldn't load this set — keep the rest
            }
        }
        // The pool is assigned before members changes, so anything reacting to members sees the
        // new pool.
        share.setTracks = pool
        share.members.value = loaded // replaced wholesale
    }
}
