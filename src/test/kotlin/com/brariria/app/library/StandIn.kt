/*
 * Starts a console stub process once per test JVM, serving a temp folder of three short WAV files
 * and one stems folder. It reuses a stub instead when its address and folder are already given as
 * system properties, and it sets them itself after starting one. The object's initialiser also
 * points the app's home at a temp folder before AppDirs and PhoneSettings are first used. Tests
 * call fresh to wipe the library's files, signIn to go through the console's sign-in page and the
 * app's link, and until to wait for state the library changes in the background.
 */
package com.brariria.app.library

import android.content.AppDirs
import android.content.Context
import android.net.Uri
import com.brariria.app.session.PhoneSettings
import com.brariria.console.PendingSignIn
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.fail

/** The console stand-in (stubs/console), one per test JVM, serving three small WAV tracks. */
object StandIn {
    val dir: File
    val base: String

    init {
        // Must run before AppDirs is first read; the check at the end fails if AppDirs settled on
        // another root.
        if (System.getProperty("tessera.home") == null)
            System.setProperty("tessera.home", Files.createTempDirectory("tessera-home").toString())
        val given = System.getProperty("tessera.console")
        if (given != null && System.getProperty("tessera.console.dir") != null) {
            base = given
            dir = File(System.getProperty("tessera.console.dir"))
        } else {
            dir = Files.createTempDirectory("console").toFile()
            for (name in listOf("Alpha - One", "Beta - Two", "Gamma - Three")) wav(File(dir, "$name.wav"))
            val stems = File(dir, "Alpha - One.stems").apply { mkdirs() }
            // Each stem is 2048 bytes filled with its name's length, 5 for drums and 4 for bass,
            // so the two files differ.
            for (name in listOf("drums", "bass")) File(stems, "$name.flac").writeBytes(ByteArray(2048) { name.length.toByte() })
            // Takes a free port from the system and closes the socket so the stub can bind it.
            val port = ServerSocket(0).use { it.localPort }
            base = "http://127.0.0.1:$port"
            val root = System.getProperty("basedir") ?: System.getProperty("user.dir")
            // Starts the stub's Java source file directly with the java launcher of the JVM
            // running the tests.
            val p = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/java").path,
                File(root, "stubs/console/ConsoleStub.java").path, "--port", "$port", "--dir", dir.path,
            ).redirectErrorStream(true).start()
            Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
            val out = p.inputStream.bufferedReader()
            // Reads until the stub prints its ready line; if output ends before that, class setup
            // fails.
            while (true) {
                val line = out.readLine() ?: fail("The console stand-in did not start")
                if (line.startsWith("Console stand-in on")) break
            }
            // Keeps draining the stub's merged output on a daemon thread so the stub never stalls
            // on a full pipe.
            Thread { out.forEachLine { } }.apply { isDaemon = true }.start()
            // Published so any later lookup in this JVM reuses this stub instead of starting
            // another.
            System.setProperty("tessera.console", base)
            System.setProperty("tessera.console.dir", dir.path)
        }
        assertEquals(File(System.getProperty("tessera.home")).absoluteFile, AppDirs.root.absoluteFile)
        PhoneSettings.init(Context.app)
    }

    /** A library's files gone, as on a new install, with the default cap. */
    fun fresh(): Context {
        val files = Context.app.filesDir
        for (name in listOf("tracks", "stems", "stems-upgrading", "maps", "levels", "library", "signin.json", "signin-pending.json"))
            // Context.app itself is shared, so any Library built afterwards sees the wiped files.
            File(files, name).deleteRecursively()
        PhoneSettings.setMaxStorageGb(10)
        return Context.app
    }

    /** Signs [library] in as a user would: the console's page, then the tessera://signin link. */
    fun signIn(library: Library) {
        val pending = PendingSignIn.create()
        // Saved before the page is opened, as the app does when a user begins signing in.
        TokenStore(Context.app).savePending(pending.verifier, pending.state)
        val url = pending.url(base, "test")
        // Posting the form stands in for a user filling in the console's page; the reply holds the
        // app link.
        val page = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("name=DJ&email=dj%40localhost")).build(),
            HttpResponse.BodyHandlers.ofString(),
        ).body()
        // The page escapes ampersands in the href, so they are turned back before the link is
        // parsed.
        val link = Regex("href=\"(tessera://signin[^\"]*)\"").find(page)!!.groupValues[1].replace("&amp;", "&")
        library.complete(Uri.parse(link))
        until { library.signIn.value is SignInState.SignedIn }
    }

    /**
     * Checks ok before each 20 ms sleep and fails at the first false check past the deadline; a
     * condition already true returns at once.
     */
    fun until(ms: Long = 10_000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!ok()) {
            if (System.currentTimeMillis() > end) fail("Timed out")
            Thread.sleep(20)
        }
    }

    /** Half a second of silence, 8 kHz mono 16 bit. */
    private fun wav(f: File) {
        // 8000 samples a second times 2 bytes times half a second gives 8000 data bytes; the
        // header's byte rate of 16000 and block size of 2 follow from the same figures.
        val data = 8000
        // A fresh ByteBuffer is zero-filled, so the samples after the 44-byte header are silence.
        val b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
        f.writeBytes(b.array())
    }
}
