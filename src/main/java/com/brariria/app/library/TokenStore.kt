package com.brariria.app.library

import android.content.Context
import com.brariria.app.WinNative
import com.brariria.console.Account
import com.brariria.console.ConsoleClient
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The console sign-in kept on disk: the token with the console it was issued by, and a browser
 * sign-in still waiting for its callback. Kept beside the library folder, which sign-out wipes,
 * and sealed to the Windows user where the native helper is loaded.
 */
internal class TokenStore(context: Context) {
    @Serializable
    data class Saved(val origin: String, val token: String, val expiresAt: Long, val account: Account)

    @Serializable
    private data class Pending(val verifier: String, val state: String)

    private val file = File(context.filesDir, "signin.json")
    private val pendingFile = File(context.filesDir, "signin-pending.json")
    private val json = Json { ignoreUnknownKeys = true }

    /** The console this app talks to. */
    fun origin(): String = ConsoleClient.DEFAULT_BASE

    /** The saved sign-in; null when there is none or it was issued by another console. */
    @Synchronized
    fun load(): Saved? = read(file, Saved.serializer())?.takeIf { it.origin == origin() }

    @Synchronized
    fun save(token: String, expiresAt: Long, account: Account) =
        write(file, Saved.serializer(), Saved(origin(), token, expiresAt, account))

    @Synchronized
    fun clear() {
        file.delete()
    }

    /** The waiting sign-in's verifier and state. */
    @Synchronized
    fun peekPending(): Pair<String, String>? = read(pendingFile, Pending.serializer())?.let { it.verifier to it.state }

    fun peekPendingState(): String? = peekPending()?.second

    @Synchronized
    fun savePending(verifier: String, state: String) = write(pendingFile, Pending.serializer(), Pending(verifier, state))

    /** The waiting sign-in, which is forgotten here. */
    @Synchronized
    fun takePending(): Pair<String, String>? = peekPending().also { pendingFile.delete() }

    private fun <T> read(f: File, s: KSerializer<T>): T? = runCatching {
        json.decodeFromString(s, seal(f.readBytes(), false)!!.decodeToString())
    }.getOrNull()

    private fun <T> write(f: File, s: KSerializer<T>, value: T) {
        val bytes = seal(json.encodeToString(s, value).encodeToByteArray(), true) ?: return
        val tmp = File(f.path + ".tmp")
        tmp.writeBytes(bytes)
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    private fun seal(data: ByteArray, seal: Boolean): ByteArray? =
        if (WinNative.available) WinNative.protect(data, seal) else data
}
