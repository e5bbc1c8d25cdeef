package com.brariria.app.session

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.Base64
import java.util.zip.Deflater
import java.util.zip.Inflater
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

const val OLD_HOST = 0

private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }

/** A shared payload as JSON bytes, in the same codec as the carry. */
fun <T> pack(serializer: KSerializer<T>, value: T): ByteArray = json.encodeToString(serializer, value).toByteArray(Charsets.UTF_8)

/** A shared payload back from its bytes, or null when they don't parse. */
fun <T> unpack(serializer: KSerializer<T>, data: ByteArray): T? =
    try { json.decodeFromString(serializer, String(data, Charsets.UTF_8)) } catch (_: Exception) { null }

fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
/**
 * Malformed Base64 yields an empty array, which later fails to inflate and is dropped.
 */
fun b64d(s: String): ByteArray = try { Base64.getDecoder().decode(s) } catch (_: IllegalArgumentException) { ByteArray(0) }

// Carry container: deflate(level 1) of [int32 jsonLen][json bytes][engine bytes].
// Data that fails to inflate or parse is dropped rather than misparsed.
fun packCarry(carry: HandoverCarry, engine: ByteArray): ByteArray {
    val jsonBytes = json.encodeToString(HandoverCarry.serializer(), carry).toByteArray()
    val raw = ByteArrayOutputStream()
    DataOutputStream(raw).use { it.writeInt(jsonBytes.size); it.write(jsonBytes); it.write(engine) }
    val d = Deflater(Deflater.BEST_SPEED)
    d.setInput(raw.toByteArray())
    d.finish()
    val out = ByteArrayOutputStream()
    val buf = ByteArray(16 * 1024)
    // Loop until finished, since one deflate call may not drain all output into the 16 KiB buffer.
    while (!d.finished()) { val c = d.deflate(buf); out.write(buf, 0, c) }
    d.end()
    return out.toByteArray()
}

private const val MAX_CARRY = 64 * 1024 * 1024   // inflate-size cap guards a decompression bomb

fun unpackCarry(data: ByteArray): Pair<HandoverCarry, ByteArray>? {
    val inf = Inflater()
    return try {
        inf.setInput(data)
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        while (!inf.finished()) {
            val n = inf.inflate(buf)
            // A zero-byte inflate while input or a dictionary is needed means truncated or foreign
            // data; returning here stops the loop spinning forever.
            if (n == 0 && (inf.needsInput() || inf.needsDictionary())) return null
            out.write(buf, 0, n)
            // Checked after each chunk, so output stops within one 16 KiB buffer past the 64 MiB
            // cap.
            if (out.size() > MAX_CARRY) return null
        }
        val all = out.toByteArray()
        val stream = DataInputStream(ByteArrayInputStream(all))
        val len = stream.readInt()
        // The 4 bytes are the length prefix; a length beyond what remains would make readFully
        // throw, so reject it first.
        if (len < 0 || len > all.size - 4) return null
        val jsonBytes = ByteArray(len); stream.readFully(jsonBytes)
        json.decodeFromString(HandoverCarry.serializer(), String(jsonBytes)) to
            all.copyOfRange(4 + len, all.size)
    } catch (_: Exception) { null } finally { inf.end() }
}
