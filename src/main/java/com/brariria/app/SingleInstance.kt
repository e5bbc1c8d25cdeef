package com.brariria.app

import android.content.AppDirs
import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileLock
import java.security.SecureRandom
import kotlin.concurrent.thread

/**
 * Only one Tessera should run at a time. This is decided with a lock file in the
 * AppDirs root: a lock that two processes can't both hold at once.
 *
 * The winner publishes where it's listening (loopback port + a fresh secret) in an
 * `instance` file. The loser doesn't launch anyone — it hands its link to the winner.
 */
object SingleInstance {

    /** What the running instance does when told about a new launch. */
    @Volatile var onLink: (String) -> Unit = {}

    // Held for our whole life: the OS drops the lock when the process dies, so a crash
    // doesn't leave the machine locked to a dead instance.
    private var lock: FileLock? = null

    /** True when we are the running instance, already listening. */
    fun claim(link: String?): Boolean {
        val dir = AppDirs.root
        val marker = File(dir, "instance")
        val raf = RandomAccessFile(File(dir, "instance.lock"), "rw")
        // A null or thrown result both mean another process holds the lock, so this launch hands
        // off its link.
        val fileLock = runCatching { raf.channel.tryLock() }.getOrNull()
        if (fileLock == null) {
            raf.channel.close()
            pass(marker, link.orEmpty())
            return false
        }
        lock = fileLock
        val secret = ByteArray(16).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        // Port 0 lets the OS pick a free port; binding to loopback keeps it off the network.
        val server = ServerSocket().also { it.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) }
        // Written only after the lock is held, so a reader sees the owner's port and secret.
        marker.writeText("${server.localPort} $secret")
        thread(name = "instance", isDaemon = true) {
            while (true) {
                // An accept failure means the server socket is gone, so the listener thread ends
                // instead of spinning.
                val socket = runCatching { server.accept() }.getOrElse { return@thread }
                runCatching {
                    socket.use {
                        it.soTimeout = 2000
                        // Reads until the sender closes its side; the two-second timeout stops a
                        // silent client from blocking every later launch.
                        val lines = it.getInputStream().bufferedReader().readLines()
                        // Line one must match the secret from the instance file, so only a process
                        // that can read that file can deliver a link; line two is the link, empty
                        // if absent.
                        if (lines.isNotEmpty() && lines[0] == secret) {
                            onLink(lines.getOrElse(1) { "" })
                        }
                    }
                }
            }
        }
        return true
    }

    private fun pass(marker: File, link: String) {
        // The owner may still be starting: retry for about three seconds before giving up.
        repeat(15) { attempt ->
            val sent = runCatching {
                // Fails while the owner hasn't written the file yet; the failure just costs one
                // retry.
                val (port, secret) = marker.readText().trim().split(' ')
                Socket(InetAddress.getLoopbackAddress(), port.toInt()).use { sock ->
                    sock.getOutputStream().write("$secret\n$link\n".toByteArray())
                }
            }.onFailure {
                // Only the fifteenth failure is logged, after roughly 15 × 200 ms.
                if (attempt == 14) {
                    // One clear sentence, not a stack trace: nothing is listening.
                    Log.w("Tessera", "couldn't reach the running Tessera: ${it.message}")
                }
            }
            if (sent.isSuccess) return
            Thread.sleep(200)
        }
    }
}
