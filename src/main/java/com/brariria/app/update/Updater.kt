package com.brariria.app.update

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brariria.app.AppState
import com.brariria.app.Screen
import com.brariria.console.AppBuild
import com.brariria.console.ConsoleClient
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Keeps Tessera current from the console's Windows builds.
 *
 * An offered build is installed only if its SHA-256 matches what the console
 * described and its Ed25519 signature verifies against the public key
 * embedded in this app.
 */
object Updater {

    sealed interface State {
        val build: AppBuild?

        /** An update is downloading, waiting to install, or installing. */
        val busy get() =
            this is Downloading || this is Ready || this is Confirm || this is Installing

        data object Idle : State {
            override val build: AppBuild? get() = null
        }

        data class Available(override val build: AppBuild) : State

        data class Downloading(override val build: AppBuild, val fraction: Float) : State

        /** Verified and waiting for the home screen. */
        data class Ready(override val build: AppBuild, val apk: File) : State

        data class Confirm(override val build: AppBuild, val intent: Any) : State

        /** The installer has been started. */
        data class Installing(override val build: AppBuild, val since: Long = System.nanoTime() / 1_000_000) : State

        data class Failed(override val build: AppBuild, val message: String) : State
    }

    var state by mutableStateOf<State>(State.Idle)
        private set

    /**
     * What this process was built as. Compared against every offered build.
     * Zero when no build number is bundled.
     */
    val installed: Long = Updater::class.java.getResourceAsStream("/tessera-build.txt")
        ?.use { it.readBytes().decodeToString().trim().toLongOrNull() } ?: 0L

    // Guards state transitions.
    private val lock = Any()

    // At most one check runs at a time.
    private val checking = AtomicBoolean()

    @Volatile
    private var lastCheck = 0L

    // Signatures offered by the console, by build number.
    private val signatures = HashMap<Long, String>()

    /**
     * Redirects are followed, so the console may serve the installer from another host; hash and
     * signature are checked whatever the source.
     */
    private val http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()
    private val json = Json { ignoreUnknownKeys = true }

    private val base = System.getProperty("tessera.console") ?: ConsoleClient.DEFAULT_BASE

    /**
     * Look for something newer.
     *
     * Does nothing when [installed] is zero, and checks at most once every
     * [everyMs].
     */
    fun checkSoon(
        context: Context,
        everyMs: Long = CHECK_EVERY_MS,
    ) {
        // Without a bundled build number every offered build would look newer.
        if (installed == 0L) return
        val now = System.currentTimeMillis()

        // Skip while an update is already under way.
        if (now - lastCheck >= everyMs && !state.busy) {
            // A second caller that passes the time test while a check is running leaves here
            // without moving lastCheck.
            if (!checking.compareAndSet(false, true)) return
            // Set before the thread starts, so a check that fails still waits a full interval
            // before the next one.
            lastCheck = now
            val app = context.applicationContext
            thread(isDaemon = true, name = "update-check") {
                try {
                    // Resolve outside the lock: it touches the network.
                    val build = latest()?.takeIf { it.versionCode > installed }
                    synchronized(lock) {
                        // A finished check must not write over a download or
                        // an install in progress.
                        val s = state
                        if (s.busy) return@thread

                        // A failure for the same build stays visible.
                        if (!(s is State.Failed && build != null && s.build.versionCode == build.versionCode)) {
                            state = build?.let(State::Available) ?: State.Idle
                        }
                        // Runs on every finished check. With no newer build, keep is null and
                        // every cached download, including stale .part files, is deleted.
                        cleanUp(app, keep = build)
                    }
                    // Rechecked after the lock is released; install() takes the lock again and
                    // backs out if another path has already made the state busy.
                    build?.let { if (state is State.Available) install(app, it) }
                } catch (e: Exception) {
                    // No network or a broken feed: the next check tries again.
                    Log.i("Tessera", "Update check failed: ${e.message}")
                } finally {
                    checking.set(false)
                }
            }
        }
    }

    /**
     * The window is back on screen.
     *
     * A ready update is applied now if the home screen is showing; otherwise
     * look for a newer build.
     */
    fun resumed(
        context: Context,
        everyMs: Long = NOW_MS,
    ) {
        val ready = state
        // A Ready update off the home screen waits; checkSoon() returns early for it because Ready
        // counts as busy.
        if (ready is State.Ready && onHome()) {
            apply(ready, relaunch = true)
            return
        }
        checkSoon(context.applicationContext, everyMs)
    }

    /** Download, verify and ready the given build. */
    fun install(
        context: Context,
        build: AppBuild,
    ) {
        val app = context.applicationContext
        synchronized(lock) {
            // Never two installs at once.
            if (state.busy) return
            state = State.Downloading(build, 0f)
        }

        thread(isDaemon = true, name = "update") {
            val installer = File(dir(app), build.file)
            try {
                // A cached copy from an earlier run is rechecked before reuse; one whose hash or
                // signature no longer matches is deleted and fetched again.
                if (installer.exists() && (sha256(installer) != build.sha256 || !signed(installer, build))) {
                    installer.delete() // a stale or tampered copy
                }
                if (!installer.exists()) download(build, installer)

                // The hash proves this is the file the console described; the
                // signature proves it was signed with the release key.
                if (!signed(installer, build)) {
                    installer.delete()
                    throw IOException("bad signature")
                }
            } catch (e: Exception) {
                Log.w("Tessera", "Update didn't download", e)
                // Written without the lock: while Downloading, other paths see busy and leave the
                // state alone.
                state =
                    State.Failed(
                        build,
                        "The update didn't download. Check the internet and try again.",
                    )
                return@thread
            }
            val ready = State.Ready(build, installer)
            state = ready

            // Start right away if the home screen is showing; otherwise
            // resumed() or restartNow() will.
            if (onHome()) apply(ready, relaunch = true)
        }
    }

    fun confirm(
        context: Context,
        s: State.Confirm,
    ) {
    }

    /** Install the ready update now and relaunch afterwards. */
    fun restartNow() {
        val ready = state as? State.Ready ?: return
        apply(ready, relaunch = true)
    }

    /** Install the ready update on the way out of the app, without relaunching. */
    fun installOnQuit() {
        val ready = state as? State.Ready ?: return
        apply(ready, relaunch = false)
    }

    /** Runs the installer silently, asking it to relaunch the app when [relaunch] is set. */
    private fun apply(
        s: State.Ready,
        relaunch: Boolean,
    ) {
        // The installer is a Windows program; elsewhere a verified build is kept and not run.
        if (!System.getProperty("os.name").startsWith("Windows")) return
        // Only the caller that still sees this exact Ready instance moves it to Installing, so a
        // home-screen start and restartNow() can't both launch the installer.
        if (!transition(s, State.Installing(s.build))) return
        try {
            // /S runs the installer without its UI; /UPDATE and /RELAUNCH are passed to the
            // installer as they stand.
            val command = mutableListOf(s.apk.path, "/S", "/UPDATE")
            if (relaunch) command += "/RELAUNCH"
            ProcessBuilder(command).start()
            // The app quits only on the relaunch path; installOnQuit() is already leaving.
            if (relaunch) AppState.quit()
        } catch (e: Exception) {
            Log.w("Tessera", "Update didn't start", e)
            state = State.Failed(s.build, "The update didn't install. Try again.")
        }
    }

    private fun latest(): AppBuild? {
        val req =
            HttpRequest
                .newBuilder(URI("$base/api/builds/windows/latest"))
                .timeout(Duration.ofSeconds(20))
                .GET()
                .build()
        val res = http.send(req, HttpResponse.BodyHandlers.ofString())
        // 404 means the console has no Windows build to offer, which is not an error.
        if (res.statusCode() == 404) return null
        if (res.statusCode() !in 200..299) throw IOException("console answered ${res.statusCode()}")

        val b = json.decodeFromString(WindowsBuild.serializer(), res.body())
        // The file name and hash are checked for shape here because the name goes into a download
        // URL and a cache path, and the hash is compared as lowercase hex.
        if (b.file.matches(FILE) && b.sha256.matches(SHA) && b.sizeBytes > 0) {
            // The signature is stored apart from AppBuild and looked up by build number in
            // signed(); a build that never came through latest() has no signature and fails.
            synchronized(signatures) { signatures[b.build] = b.edSignature }
            return AppBuild(
                versionCode = b.build,
                version = b.version,
                sha256 = b.sha256,
                sizeBytes = b.sizeBytes,
                file = b.file,
                notes = b.notes,
            )
        }
        throw IOException("The console offered a build this app can't read")
    }

    private fun download(
        build: AppBuild,
        dest: File,
    ) {
        val part = File(dest.path + ".part")
        val response =
            http.send(
                HttpRequest
                    .newBuilder(
                        URI("$base/api/builds/windows/" + build.file),
                    ).timeout(Duration.ofMinutes(10))
                    .GET()
                    .build(),
                HttpResponse.BodyHandlers.ofInputStream(),
            )
        if (response.statusCode() != 200) throw IOException("console answered ${response.statusCode()}")

        var written = 0L
        var shown = -1
        response.body().use { input ->
            part.outputStream().use { out ->
                val buf = ByteArray(65_536)

                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break

                    out.write(buf, 0, n)
                    written += n

                    // Whole percents only, so the screen isn't recomposed for
                    // every chunk.
                    val pct = (written * 100 / build.sizeBytes).toInt().coerceIn(0, 100)
                    if (pct != shown) {
                        shown = pct
                        state = State.Downloading(build, pct / 100f)
                    }
                }
            }
        }

        // A partial or altered download is never kept.
        if (written == build.sizeBytes && sha256(part) == build.sha256) {
            if (!part.renameTo(dest)) throw IOException("couldn't keep the update")
            return
        }
        part.delete()
        throw IOException("The update came down damaged")
    }

    // The signed statement covers the build number, file name and hash, so a
    // signature for one build can't vouch for another file.
    private fun signed(
        file: File,
        build: AppBuild,
    ): Boolean {
        val signature =
            synchronized(signatures) { signatures[build.versionCode] } ?: return false
        // The expected name repeats the build number, so a valid signature for one build can't be
        // reused to pass off a differently named installer for another.
        if (build.file != "Tessera-Setup-${build.versionCode}.exe") return false
        // A malformed Base64 signature or a key error counts as unsigned instead of throwing.
        return runCatching {
            val subject =
                "tessera-windows\n${build.versionCode}\n${build.file}\n${sha256(file)}\n"
            Ed25519Signer()
                .apply {
                    init(false, KEY)
                    // The platform default charset is used; the statement is ASCII as long as the
                    // file name matches FILE.
                    val bytes = subject.toByteArray()
                    update(bytes, 0, bytes.size)
                }.verifySignature(Base64.getDecoder().decode(signature))
        }.getOrDefault(false)
    }

    private fun sha256(f: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(65_536)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // Lowercase hex, matching the SHA pattern the console's hash is checked against.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    // Moves to [to] only if the state is still exactly [from].
    private fun transition(
        from: State,
        to: State,
    ): Boolean =
        synchronized(lock) {
            // Identity, not equality: a newer Ready for the same build and file is a different
            // instance and must not be consumed by a stale caller.
            if (state !== from) return false
            state = to
            true
        }

    private fun onHome() = AppState.screen == Screen.Home

    private fun dir(context: Context): File = File(context.cacheDir, "updates").apply { mkdirs() }

    /** Deletes every download except the one for [keep]. */
    private fun cleanUp(
        context: Context,
        keep: AppBuild?,
    ) {
        // listFiles() returns null if the directory can't be read; nothing is deleted then.
        dir(context).listFiles()?.forEach { f ->
            if (keep == null || !f.name.startsWith(keep.file)) f.delete()
        }
    }

    @Serializable
    private data class WindowsBuild(
        val build: Long,
        val version: String,
        val sha256: String,
        val sizeBytes: Long,
        val file: String,
        val edSignature: String,
        val notes: String = "",
    )

    private const val CHECK_EVERY_MS = 600_000L
    const val HOME_CHECK_EVERY_MS = 30_000L
    const val NOW_MS = 2_000L
    private val FILE = Regex("Tessera-Setup-\\d{1,10}\\.exe")
    private val SHA = Regex("[0-9a-f]{64}")

    // The release signing public key.
    private val KEY =
        Ed25519PublicKeyParameters(
            Base64.getDecoder().decode("CLaFGm+oQVjhp+Nh2TlRJmWAb4Hd3wK3jCSSysXgEaY="),
            0,
        )
}
