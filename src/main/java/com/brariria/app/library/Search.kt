package com.brariria.app.library

import com.brariria.console.Track
import java.text.Normalizer
import java.util.Collections
import java.util.WeakHashMap

/**
 * The search the library screens share.
 *
 * Lowercased and accent-folded on both sides; every word of the query has to appear in the
 * track's title or artist. Each track's text is folded once and held, weak-keyed, so a track that
 * goes away takes its fold with it.
 */

fun Track.matches(query: String): Boolean = this.matches(query.words())

/**
 * An empty or blank query returns the list unchanged.
 */
fun List<Track>.search(query: String): List<Track> {
    val words = query.words()
    if (words.isEmpty()) return this
    return filter { it.matches(words) }
}

private fun Track.matches(words: List<String>): Boolean {
    // No words match every track.
    if (words.isEmpty()) return true
    // Title and artist are joined by a space, so a word can match across the two.
    val haystack = folded.getOrPut(this) { "$title $artist".fold() }
    return words.all { it in haystack }
}

/** The query, folded and split — once per search, not once per row */
private fun String.words(): List<String> = fold().split(' ').filter { it.isNotEmpty() }

/** Lowercased, with combining marks removed */
private fun String.fold(): String = MARKS.replace(Normalizer.normalize(this, Normalizer.Form.NFD), "")
    .lowercase()

/**
 * Synchronized because searches may run on several threads at once.
 */
private val folded: MutableMap<Track, String> = Collections.synchronizedMap(WeakHashMap())

private val MARKS = Regex("\\p{M}+")
