package com.brariria.console

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

/** The client against the stand-in in stubs/console, on a free loopback port. */
@Timeout(60)
class ConsoleClientTest {
    @Test
    fun listsTracksAndTheSetFromTheAudioFiles() {
        val tracks = client.tracks()
        assertEquals(listOf("alice-first-light", "bob-second"), tracks.map { it.id })
        assertEquals(listOf("Alice" to "First Light", "Bob" to "Second"), tracks.map { it.artist to it.title })
        assertEquals(listOf<Long?>(2000, 500), tracks.map { it.durationMs })
        assertEquals(tracks, client.set(client.sets().single().id).tracks)
    }

    @Test
    fun readsADetailAndDownloadsItsAudioWhole() {
        val d = client.track("bob-second")
        assertEquals("Bob" to "Second", d.artist to d.title)
        val dest = File(dir, "got/bob-second")
        var last = 0L to 0L
        client.download(d, dest) { done, total -> last = done to total }
        assertContentEquals(File(dir, "Bob - Second.wav").readBytes(), dest.readBytes())
        assertEquals(dest.length() to dest.length(), last)
        assertFalse(File(dest.path + ".part").exists())
    }

    @Test
    fun aMapComesFreshThenUnchangedAndNoneWhereThereIsNone() {
        val fresh = assertIs<MapAnswer.Fresh>(client.trackMap("alice-first-light", null))
        assertTrue(fresh.saved.map.valid)
        assertEquals(MapAnswer.Unchanged, client.trackMap("alice-first-light", fresh.saved.etag))
        assertEquals(MapAnswer.None, client.trackMap("bob-second", null))
    }

    @Test
    fun aTokenTheConsoleRefusesSignsOut() {
        val e = assertFailsWith<ConsoleException> { ConsoleClient(base, "not-a-token").tracks() }
        assertEquals(401, e.status)
        assertTrue(e.signedOut)
    }

    companion object {
        private lateinit var dir: File
        private lateinit var base: String
        private lateinit var stub: Process
        private lateinit var client: ConsoleClient

        @BeforeAll
        @JvmStatic
        fun start() {
            dir = Files.createTempDirectory("console").toFile()
            wav(File(dir, "Alice - First Light.wav"), 2000)
            wav(File(dir, "Bob - Second.wav"), 500)
            File(dir, "Alice - First Light.map.json").writeText(
                """{"bpm":120.0,"firstBeatMs":0.0,"bars":1,"drums":[1.0],"bass":[1.0],"other":[0.5],""" +
                    """"vocals":[0.0],"energy":[0.7],"section":[1],"phrase":[1]}""")
            val port = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
            base = "http://127.0.0.1:$port"
            stub = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
                "stubs/console/ConsoleStub.java", "--port", "$port", "--dir", dir.path)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            val until = System.currentTimeMillis() + 30_000
            while (runCatching { ConsoleClient(base).sets() }.exceptionOrNull() !is ConsoleException) {
                check(System.currentTimeMillis() < until && stub.isAlive) { "The stand-in did not start" }
                Thread.sleep(100)
            }
            client = ConsoleClient(base, signIn().token)
        }

        @AfterAll
        @JvmStatic
        fun stop() {
            stub.destroy()
            stub.waitFor()
            dir.deleteRecursively()
        }

        /** Signs in as the browser would: the sign-in page hands back a code, redeemed with the verifier. */
        private fun signIn(): SignIn {
            val pending = PendingSignIn.create()
            val page = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI(pending.url(base, "Test PC")))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("name=DJ&email=dj%40localhost")).build(),
                HttpResponse.BodyHandlers.ofString(),
            ).body()
            assertTrue("state=${pending.state}" in page)
            val code = Regex("code=([^&\"]+)").find(page)!!.groupValues[1]
            return ConsoleClient(base).redeem(code, pending.verifier)
        }

        /** A mono 16-bit 8 kHz WAV file of [ms] milliseconds. */
        private fun wav(f: File, ms: Int) {
            val data = 16 * ms
            val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
                .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000)
                .putShort(2).putShort(16).put("data".toByteArray()).putInt(data)
            repeat(data) { b.put((it * 7).toByte()) }
            f.writeBytes(b.array())
        }
    }
}
