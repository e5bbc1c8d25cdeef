package com.brariria.app.library

import android.content.Context
import com.brariria.app.session.PhoneSettings
import com.brariria.console.Account
import com.brariria.console.CueChange
import com.brariria.console.HotCue
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LibraryTest {
    private fun with(body: (Library) -> Unit) {
        val library = Library(StandIn.fresh())
        // Cancels in finally, so a failing assertion still stops this library's jobs before the
        // next test builds another.
        try { body(library) } finally { library.scope.cancel() }
    }

    @Test
    fun refreshListsTheTracks() = with { library ->
        StandIn.signIn(library)
        StandIn.until { library.tracks.value.isNotEmpty() }
        assertEquals(listOf("alpha-one", "beta-two", "gamma-three"), library.tracks.value.map { it.id })
        assertEquals(listOf("all"), library.sets.value.map { it.id })
    }

    @Test
    fun downloadLandsWholeAndCounts() = with { library ->
        StandIn.signIn(library)
        val file = runBlocking { library.ensure("beta-two") }
        assertContentEquals(File(StandIn.dir, "Beta - Two.wav").readBytes(), file.readBytes())
        assertEquals(Download.Done, library.downloads.value["beta-two"])
        // No leftover .part file may remain beside the finished download.
        assertFalse(File(file.path + ".part").exists())
        // The storage total catches up after the download ends, so this waits for it instead of
        // asserting at once.
        StandIn.until { library.storage.value.tracks >= file.length() }
    }

    @Test
    fun stemsDownloadAndFollowANewRevision() = with { library ->
        val rev = File(StandIn.dir, "Alpha - One.stems/rev").apply { writeText("3") }
        StandIn.signIn(library)
        library.downloadAll(listOf("alpha-one"))
        StandIn.until { library.downloads.value["alpha-one"] == Download.Done && library.stemFiles("alpha-one").size == 2 }
        assertTrue(library.isDownloaded("alpha-one"))
        val here = File(library.stemDir("alpha-one"), "rev")
        assertEquals("3", here.readText())
        // Changing the console's copy and refreshing must bring the new revision down over the
        // local one, while the stem set stays the same.
        rev.writeText("4")
        library.refresh()
        StandIn.until { here.exists() && here.readText() == "4" }
        assertEquals(setOf("drums", "bass"), library.stemFiles("alpha-one").keys)
    }

    @Test
    fun aTrackWhoseQuietStemDownloadFailsIsNotDone() = with { library ->
        // The console lists a stem it can't serve (a folder in its place), which a deck's load asks for.
        val stems = File(StandIn.dir, "Gamma - Three.stems").apply { File(this, "drums.flac").mkdirs() }
        StandIn.signIn(library)
        runBlocking { library.ensure("gamma-three") }
        // Even a quiet request has to throw, because the console can't serve that stem.
        assertFails { runBlocking { library.ensureStems("gamma-three", quiet = true) } }
        // Removes the folder so later tests see the usual console files.
        stems.deleteRecursively()
        // The main file came down, yet the track must not be counted as downloaded.
        assertNull(library.downloads.value["gamma-three"])
    }

    @Test
    fun capEvictsTheOldestTrackNotOnADeck() = with { library ->
        StandIn.signIn(library)
        val (a, b, c) = listOf("alpha-one", "beta-two", "gamma-three").map { runBlocking { library.ensure(it) } }
        library.onDeck("A", "alpha-one")
        val hour = 3_600_000L
        val now = System.currentTimeMillis()
        // Sparse files stand in for large downloads: 1.2 GB against a 1 GB cap.
        for ((f, size, age) in listOf(Triple(a, 600_000_000L, 4 * hour), Triple(b, 300_000_000L, 3 * hour), Triple(c, 300_000_000L, 2 * hour))) {
            RandomAccessFile(f, "rw").use { it.setLength(size) }
            f.setLastModified(now - age)
        }
        PhoneSettings.setMaxStorageGb(1)
        StandIn.until { !b.exists() }
        assertNull(library.downloads.value["beta-two"])
        assertTrue(a.exists() && c.exists())
        // Deleted so these large sparse files don't count against later tests.
        a.delete(); c.delete()
    }

    @Test
    fun cueEditIsSentOnceAfterARestart() {
        val first = Library(StandIn.fresh())
        StandIn.signIn(first)
        runBlocking { first.detail("gamma-three") }
        first.saveCues("gamma-three", listOf(CueChange(2, 1500)))
        val pile = File(Context.app.filesDir, "library/cues/gamma-three.json")
        val sent = File(StandIn.dir, ".console/dj@localhost/cues/gamma-three.json")
        StandIn.until { pile.exists() }
        // The app ends before the edit goes out; the next start sends it and keeps nothing back.
        first.scope.cancel()
        assertFalse(sent.exists())
        // Built on Context.app rather than fresh, so the queued edit file from the first library
        // survives into this one.
        val second = Library(Context.app)
        try {
            StandIn.until { !pile.exists() }
            assertTrue(sent.exists())
            assertEquals(listOf(HotCue(2, "Cue 2", 1500)), runBlocking { second.detail("gamma-three") }.cues)
        } finally {
            second.scope.cancel()
        }
    }

    @Test
    fun rejectedTokenSignsOut() {
        // The token's expiry never passes, so only the console's refusal can end this sign-in.
        TokenStore(StandIn.fresh()).save("not-a-token", Long.MAX_VALUE, Account("DJ", "dj@localhost"))
        val library = Library(Context.app)
        try {
            StandIn.until { library.signIn.value == SignInState.SignedOut }
            assertEquals("Your library sign-in ended. Sign in again.", library.message.value)
            // The saved token must be gone too, so the next start doesn't offer it again.
            assertNull(TokenStore(Context.app).load())
        } finally {
            library.scope.cancel()
        }
    }
}
