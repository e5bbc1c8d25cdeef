package com.brariria.app.library

import com.brariria.console.ConsoleClient
import com.brariria.console.ConsoleException
import com.brariria.console.SetSummary
import com.brariria.console.Track
import com.brariria.console.TrackLevels
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Library(
  private val scope: CoroutineScope,
  private val store: TokenStore,
  val client: ConsoleClient,
  private val stemsDir: File,
  private val stemsUpgrading: File,
) {
  private val levelsAsks = HashMap<String, Deferred<TrackLevels>>()
  private val _signIn = MutableStateFlow<SignInState>(SignInState.SignedOut)
  private val _tracks = MutableStateFlow<List<Track>>(emptyList())
  val tracks: StateFlow<List<Track>> = _tracks.asStateFlow()
  private val _sets = MutableStateFlow<List<SetSummary>>(emptyList())
  private val _message = MutableStateFlow<String?>(null)
  private val fileLocks = HashMap<String, Mutex>()
  @Volatile private var switching: Job? = null
  private val onDecks = ConcurrentHashMap<String, String>()
  @Volatile private var retry: Job? = null
  @Volatile private var upgrading: Job? = null

  fun switchStems(restart: Boolean) {
    synchronized(this) {
      val last = switching
      // Without restart, a new pass starts only when none is running; restart cancels the running
      // one and waits for it before starting.
      if (restart || last?.isActive != true) {
        switching = scope.launch {
          last?.cancelAndJoin()
          upgradeStems(_tracks.value)
        }
      }
    }
  }

  /** The stems revision recorded in [dir]'s `rev` file, or 0 when it can't be read. */
  private fun stemsRevHere(dir: File): Int =
    runCatching { File(dir, "rev").readText().trim().toInt() }.getOrDefault(0)

  private fun writeStemsRev(id: String, rev: Int) {
    runCatching { File(stemDir(id), "rev").writeText(rev.toString()) }
  }

  /**
   * Re-downloads the stems of every ready track whose revision on disk differs from the
   * library's. New stems are fetched into [stemsUpgrading] and swapped in place of the old ones;
   * tracks that are loaded on a deck are left alone.
   */
  private fun upgradeStems(tracks: List<Track>) {
    val revs = tracks.filter { it.stemsStatus == "ready" }
      .associate { trackFileName(it.id) to it.stemsRev }
    synchronized(this) {
      // At most one upgrade job runs at a time; a second call returns while one is active.
      if (upgrading?.isActive == true) return
      upgrading = scope.launch {
        // Finish or drop swaps that were interrupted halfway.
        for (old in stemsUpgrading.listFiles().orEmpty().filter { it.name.endsWith(".old") }) {
          val home = File(stemsDir, old.name.removeSuffix(".old"))
          // A leftover ".old" is put back only when no stems folder took its place; otherwise it
          // is stale and deleted.
          if (!home.exists() && old.renameTo(home)) continue
          old.deleteRecursively()
        }
        val todo = stemsDir.listFiles().orEmpty()
          .filter { d -> revs[d.name]?.let { it != stemsRevHere(d) } == true }
          .sortedByDescending { stemsRevHere(it) }
        for (d in todo) {
          val id = d.name
          // Shares the per-file lock map, keyed "stems:<id>", so this swap can't overlap other
          // work holding the same key.
          val lock = synchronized(fileLocks) { fileLocks.getOrPut("stems:$id") { Mutex() } }
          val incoming = File(stemsUpgrading, id)
          try {
            lock.withLock {
              if (d.isDirectory && id !in onDecks.values) {
                val detail = fetchDetail(id, "details/$id.json")
                val have = stemFiles(id).values
                if (detail.stemsStatus == "ready" && detail.stemsRev != stemsRevHere(d) && have.isNotEmpty()) {
                  val got = have.map { f ->
                    client.downloadStem(id, f.name.substringBeforeLast('.'), File(incoming, f.name))
                  }.toSet()
                  // Checked again after the downloads because a deck may have loaded the track
                  // while they ran; if so, the fetched files stay in the upgrading folder.
                  if (id !in onDecks.values) {
                    // Mixed revisions across the files are recorded as -1.
                    File(incoming, "rev").writeText((got.singleOrNull() ?: -1).toString())
                    val old = File(stemsUpgrading, "$id.old")
                    old.deleteRecursively()
                    // Moving the live folder aside first means a crash leaves it as "<id>.old",
                    // which the recovery loop at the start restores or drops.
                    check(d.renameTo(old)) { "The stems are in use" }
                    // If the new folder can't take the old one's place, the old stems are moved
                    // back so the track keeps playable files.
                    if (!incoming.renameTo(d)) {
                      old.renameTo(d)
                      error("Couldn't put the new stems in place")
                    }
                    old.deleteRecursively()
                  }
                }
              }
            }
          } catch (e: Exception) {
            // Cancellation is rethrown so cancelAndJoin in switchStems can stop this job.
            if (e is CancellationException) throw e
            if (e is ConsoleException && e.signedOut) fail(e)
            // A transient failure ends the whole pass and keeps any partial download; other
            // failures discard it and move on.
            if (transient(e)) return@launch
            incoming.deleteRecursively()
          }
          measure()
        }
      }
    }
  }

  fun downloadAll(ids: List<String>) {
    scope.launch {
      for (id in ids) ensureStems(id)
    }
  }

  private fun fail(e: Exception) {
    if (e is ConsoleException && e.signedOut) {
      retry?.cancel()
      store.clear()
      client.token = null
      _signIn.value = SignInState.SignedOut
      _message.value = "Your library sign-in ended. Sign in again."
    } else if (!transient(e) || _tracks.value.isEmpty() && _sets.value.isEmpty()) {
      _message.value = failure(e, "Couldn't reach your library")
    }
  }
}
