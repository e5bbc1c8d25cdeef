package com.brariria.app.library

import com.brariria.console.ConsoleException
import com.brariria.console.CueChange
import com.brariria.console.HotCue
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

// The first and the longest retry delays.
private const val RETRY_FIRST_MS = 5_000L
/**
 * Delays run from five seconds up to this cap of five minutes.
 */
private const val RETRY_MAX_MS = 300_000L

/**
 * The message to show for a failure: the caller's [fallback] for a network failure or one with
 * no message of its own, the exception's message otherwise.
 */
fun failure(e: Exception, fallback: String): String =
    if (e.network()) fallback else e.message ?: fallback

/**
 * A console failure counts as network only when it is transient; other exceptions count by their
 * type alone.
 */
private fun Exception.network(): Boolean =
    if (this is ConsoleException) transient(this) else this is UnknownHostException ||
        this is SocketException || this is SocketTimeoutException || this is SSLException

/**
 * Whether a failure is worth retrying: a console timeout, rate limit or server error, or any
 * other I/O failure.
 */
fun transient(e: Exception): Boolean {
    // Any non-console I/O failure is retried, whatever its kind.
    if (e !is ConsoleException) return e is IOException
    // 408 timeout, 429 rate limit and every 5xx status are worth retrying; other console statuses
    // are not.
    return e.status == 408 || e.status == 429 || e.status >= 500
}

// Stem file extensions.
private const val FLAC = ".flac"
private const val OPUS = ".opus"

/**
 * Name under which the stems revision is kept.
 */
private const val STEMS_REV = "rev"

/**
 * Revision value marking stems that do not share one revision.
 */
private const val MIXED_REV = -1

private const val UNSETTLED_WAIT_MS = 5_000L

// Console statuses that mark a cue as one to drop.
internal val DROP_CUES = setOf(400, 404, 422)

private const val CUE_SAVE_DELAY_MS = 3_000L

private const val LEVELS_WAIT_MS = 3_000L

private const val LEVELS_RETRY_MS = 600_000L

private const val MAP_RETRY_MS = 180_000L

/**
 * A claim lasts ten minutes and is tried every two seconds.
 */
private const val CLAIM_FOR_MS = 600_000L
private const val CLAIM_EVERY_MS = 2_000L

/**
 * Upper bound on the maps kept at once.
 */
private const val MAX_MAPS_HELD = 64

/** Whether a stem of this name is among [files], in either codec. */
internal fun hasStem(files: Set<String>, name: String): Boolean =
    files.contains(name + FLAC) || files.contains(name + OPUS)

/**
 * The cues with the changes applied: a changed pad loses its old cue, and a change with a
 * position puts one back — the existing cue at that spot if there is one, a fresh one otherwise.
 * Sorted by pad.
 */
fun withChanges(cues: List<HotCue>, changes: List<CueChange>): List<HotCue> =
    (cues.filter { c -> changes.none { it.pad == c.pad } } +
        changes.mapNotNull { ch ->
            ch.ms?.let { ms ->
                cues.firstOrNull { it.pad == ch.pad && it.ms == ms } ?: HotCue(ch.pad, "Cue ${ch.pad}", ms)
            }
        }).sortedBy { it.pad }

/** The id reduced to letters, digits, '-' and '_', safe to use as a file name. */
fun trackFileName(id: String): String =
    id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
