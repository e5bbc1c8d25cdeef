/*
 * Wraps the console's HTTP API in blocking calls that all go through one path. send builds the
 * request, follows redirects by hand and attaches the bearer token only for the console's origin.
 * ok turns any non-2xx answer into a ConsoleException. text or the shared Json decoder then reads
 * the body. Sign-in polls with claim and exchanges a code with redeem. File downloads stream
 * through fetch into a .part file that replaces the target only when complete. token is volatile,
 * so another thread can set or clear it between calls.
 */
package com.brariria.console

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Duration
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The console web service: blocking calls, run them off the main thread. Every call sends
 * [token] as a bearer token; a 401 comes back as a [ConsoleException] that is [ConsoleException.signedOut].
 */
class ConsoleClient(base: String, @Volatile var token: String? = null) {
    val base: String = base.trimEnd('/')

    /** Null while the sign-in at the browser is not done yet. */
    fun claim(verifier: String): SignIn? {
        // ok already throws for non-2xx answers, so this check only separates 200 from other 2xx
        // answers, which mean not signed in yet. Their body is closed.
        val res = ok(send("POST", "/api/signin/claim", json.encodeToString(Claim.serializer(), Claim(verifier))))
        if (res.statusCode() != 200) return null.also { res.body().close() }
        return json.decodeFromString(SignIn.serializer(), text(res))
    }

    fun redeem(code: String, verifier: String): SignIn =
        post("/api/signin/token", json.encodeToString(Redeem.serializer(), Redeem(code, verifier)), SignIn.serializer())

    /** Ends the token at the console; failures are ignored, the token is dropped here anyway. */
    fun signOut() {
        // runCatching swallows both network errors and ConsoleException, so signing out never
        // throws.
        runCatching { ok(send("POST", "/api/signout", "")).body().close() }
    }

    fun tracks(): List<Track> = get("/api/tracks", ListSerializer(Track.serializer()))

    fun sets(): List<SetSummary> = get("/api/sets", ListSerializer(SetSummary.serializer()))

    fun set(id: String): SetDetail = get("/api/sets/${enc(id)}", SetDetail.serializer())

    fun track(id: String): TrackDetail = get("/api/tracks/${enc(id)}", TrackDetail.serializer())

    /** Applies [changes] and returns the track's cues after them. */
    fun saveCues(id: String, changes: List<CueChange>): List<HotCue> = json.decodeFromString(
        ListSerializer(HotCue.serializer()),
        text(ok(send("PUT", "/api/tracks/${enc(id)}/cues", json.encodeToString(Cues.serializer(), Cues(changes))))),
    )

    fun trackMap(id: String, etag: String?): MapAnswer {
        // The stored ETag is sent as If-None-Match. A 304 is returned here, not followed, because
        // send excludes 304 from redirects.
        val res = send("GET", "/api/tracks/${enc(id)}/map", etag = etag)
        return when (res.statusCode()) {
            304 -> MapAnswer.Unchanged.also { res.body().close() }
            404 -> MapAnswer.None.also { res.body().close() }
            else -> MapAnswer.Fresh(SavedTrackMap(
                json.decodeFromString(TrackMap.serializer(), text(ok(res))),
                res.headers().firstValue("ETag").orElse(null),
            ))
        }
    }

    /** Null when the console has no levels for the track. */
    fun zoomLevels(id: String): TrackLevels? {
        val res = send("GET", "/api/tracks/${enc(id)}/levels")
        // Only a 404 means no levels; other errors throw, and a malformed body fails inside
        // TrackLevels.unpack.
        if (res.statusCode() == 404) return null.also { res.body().close() }
        return TrackLevels.unpack(ok(res).body().use { it.readAllBytes() })
    }

    /** Downloads the master audio of [d] to [dest], through `<dest>.part`. */
    fun download(d: TrackDetail, dest: File, progress: (done: Long, total: Long) -> Unit) {
        fetch("/api/tracks/${enc(d.id)}/audio", dest, progress)
    }

    /** Downloads one stem in the codec of [dest]'s extension; returns the stems revision it belongs to. */
    fun downloadStem(id: String, stem: String, dest: File, progress: (Long, Long) -> Unit = { _, _ -> }): Int =
        fetch("/api/tracks/${enc(id)}/stems/${enc(stem)}.${dest.extension}", dest, progress)
            .headers().firstValue("X-Stems-Rev").map { it.trim().toInt() }.orElse(0)

    /**
     * The json parameter shadows the companion's Json instance; here it is the raw request body.
     */
    fun saveMix(id: String, json: String) {
        ok(send("PUT", "/api/mixes/${enc(id)}", json)).body().close()
    }

    /** The mix's share link. */
    fun shareMix(id: String): String =
        json.parseToJsonElement(text(ok(send("POST", "/api/mixes/${enc(id)}/share", ""))))
            .jsonObject.getValue("url").jsonPrimitive.content

    fun deleteMix(id: String) {
        ok(send("DELETE", "/api/mixes/${enc(id)}")).body().close()
    }

    /** The JSON array of the account's mixes. */
    fun mixes(): String = text(ok(send("GET", "/api/mixes")))

    fun mix(id: String): String = text(ok(send("GET", "/api/mixes/${enc(id)}")))

    private fun <T> get(path: String, s: KSerializer<T>): T = json.decodeFromString(s, text(ok(send("GET", path))))

    private fun <T> post(path: String, body: String, s: KSerializer<T>): T =
        json.decodeFromString(s, text(ok(send("POST", path, body))))

    /**
     * No 30 s timeout applies, because a whole file can take longer. total is -1 without a
     * Content-Length, and progress receives that -1 as it is.
     */
    private fun fetch(path: String, dest: File, progress: (Long, Long) -> Unit): HttpResponse<InputStream> {
        val res = ok(send("GET", path, timeout = false))
        val total = res.headers().firstValueAsLong("Content-Length").orElse(-1L)
        dest.parentFile?.mkdirs()
        // Bytes go to <dest>.part, so dest never holds a partial file. The returned response lets
        // callers read headers after the body is consumed.
        val part = File(dest.path + ".part")
        var done = 0L
        res.body().use { input ->
            part.outputStream().use { out ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    progress(done, total)
                }
            }
        }
        // The length is checked only when known: 800 of 1000 bytes deletes the part file and
        // throws.
        if (total >= 0 && done != total) {
            part.delete()
            throw IOException("The download broke off")
        }
        Files.move(part.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING)
        return res
    }

    /** Sends a request, following redirects; the token goes only to the console's own origin. */
    private fun send(
        method: String, path: String, body: String? = null, etag: String? = null, timeout: Boolean = true,
    ): HttpResponse<InputStream> {
        var uri = URI(base + path)
        val origin = URI(base)
        // At most five hops. Each hop rebuilds the request, so the Authorization check runs again
        // against the new URI. The method and body are re-sent unchanged.
        repeat(5) {
            val b = HttpRequest.newBuilder(uri)
            if (timeout) b.timeout(Duration.ofSeconds(30))
            // The token is read once per hop, so a concurrent change can't alter it between the
            // check and the header.
            val t = token
            if (t != null && uri.scheme == origin.scheme && uri.host == origin.host && uri.port == origin.port)
                b.header("Authorization", "Bearer $t")
            etag?.let { b.header("If-None-Match", it) }
            if (body != null) b.header("Content-Type", "application/json")
            b.method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            val res = http.send(b.build(), HttpResponse.BodyHandlers.ofInputStream())
            val to = res.headers().firstValue("Location").orElse(null)
            // 301..308 except 304, with a Location, counts as a redirect. The Location is resolved
            // against the current URI, so relative targets work.
            if (res.statusCode() !in 301..308 || res.statusCode() == 304 || to == null) return res
            res.body().close()
            uri = uri.resolve(to)
        }
        throw IOException("The console redirected too often")
    }

    private fun ok(res: HttpResponse<InputStream>): HttpResponse<InputStream> {
        val s = res.statusCode()
        if (s in 200..299) return res
        // The console's own text becomes the message when its trimmed length is 1..300. An empty
        // 500 gives "The console answered 500".
        val said = text(res).trim().takeIf { it.length in 1..300 }
        throw ConsoleException(s, said ?: "The console answered $s")
    }

    private fun text(res: HttpResponse<InputStream>): String = res.body().use { it.readAllBytes().toString(Charsets.UTF_8) }

    /**
     * URLEncoder form-encodes spaces as "+", which a path would keep literally, so "a b" becomes
     * "a%20b". A literal "+" was already encoded as %2B and is untouched.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")

    @Serializable private class Claim(val verifier: String)

    @Serializable private class Redeem(val code: String, val verifier: String)

    @Serializable private class Cues(val changes: List<CueChange>)

    companion object {
        /** The console this app talks to: `-Dtessera.console=<url>`, else the stand-in on this machine. */
        val DEFAULT_BASE: String = System.getProperty("tessera.console") ?: "http://127.0.0.1:8787"

        // The client is shared by all instances, with a 15 s connect timeout. Redirects are off so
        // that send decides per hop whether the token goes along.
        private val http: HttpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build()

        // Unknown keys are skipped, so fields the console adds don't break decoding.
        private val json = Json { ignoreUnknownKeys = true }
    }
}
