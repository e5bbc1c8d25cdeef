/*
 * Packs a set invitation into a base64url code behind a fixed link prefix, and reads it back.
 * code() writes a version byte, the length-prefixed set id and token, one role byte (0xFF for
 * none), then the length-prefixed host key and LAN address. decode() reads the same order and
 * refuses any deviation, so the two must change together. parse() takes the full link or the bare
 * code, and parseLink() also takes https links.
 */
package com.brariria.link

import java.nio.ByteBuffer
import java.util.Base64

/**
 * What a guest needs to join a set: its id, the host's public key, a one-time token, the role
 * offered (null: the guest picks) and the host's "ip:port" on the LAN, when known.
 *
 * [toUri] gives `tessera://join#CODE`, CODE being the fields in base64url; [parseLink] also takes
 * an https pairing link whose fragment is the code.
 */
class Invite(
    val setId: ByteArray,
    val hostKey: ByteArray,
    val token: ByteArray,
    val role: Role?,
    val lanAddress: String?,
) {
    fun toUri(): String = PREFIX + code()

    private fun code(): String {
        val lan = lanAddress?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        // The 6 counts the version byte, the role byte and four length prefixes; an 8-byte id, a
        // 16-byte token, a 32-byte key and no address give 62 bytes.
        val b = ByteBuffer.allocate(6 + setId.size + token.size + hostKey.size + lan.size)
        b.put(VERSION.toByte()).put(setId.size.toByte()).put(setId)
        b.put(token.size.toByte()).put(token)
        b.put((role?.wire ?: 0xFF).toByte())
        b.put(hostKey.size.toByte()).put(hostKey)
        b.put(lan.size.toByte()).put(lan)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b.array())
    }

    /** What a guest shows the host's Wi-Fi Aware link: a MAC of the set id under the token. */
    fun awareProof(): ByteArray = awareProof(setId, token)

    companion object {
        private const val VERSION = 1
        private const val PREFIX = "tessera://join#"

        // The HMAC from Crypto over the token, a fixed label and the set id, cut to 16 bytes; the
        // guest and the host must derive it from the same pair.
        fun awareProof(setId: ByteArray, token: ByteArray): ByteArray =
            Crypto.hmac(token, "aware".toByteArray(), setId).copyOf(16)

        /** The text [toUri] gives, or its code alone; null for anything else. */
        fun parse(text: String): Invite? =
            decode(if (text.startsWith(PREFIX)) text.substring(PREFIX.length) else text)

        /**
         * A `tessera:` or `https://` pairing link whose fragment is the code. Links of other
         * kinds, such as the `tessera://signin` callback, give null.
         */
        fun parseLink(link: String): Invite? {
            if (!link.startsWith("tessera:") && !link.startsWith("https://")) return null
            // A link in the app's own scheme must carry the join prefix; an https link passes with
            // any path, as long as a '#' fragment follows.
            if (link.startsWith("tessera:") && !link.startsWith(PREFIX)) return null
            val hash = link.indexOf('#')
            if (hash < 0) return null
            return decode(link.substring(hash + 1))
        }

        private fun decode(code: String): Invite? {
            val bytes = try { Base64.getUrlDecoder().decode(code.trim()) } catch (_: IllegalArgumentException) { return null }
            val b = ByteBuffer.wrap(bytes)
            fun field(): ByteArray? {
                if (!b.hasRemaining()) return null
                val n = b.get().toInt() and 0xFF
                return if (b.remaining() < n) null else ByteArray(n).also { b.get(it) }
            }
            // Every check returns null rather than throwing: a wrong version, an id that is not 8
            // bytes, an empty token, a key that is not 32 bytes, or bytes left over all reject the
            // code.
            if (!b.hasRemaining() || b.get().toInt() != VERSION) return null
            val setId = field()?.takeIf { it.size == 8 } ?: return null
            val token = field()?.takeIf { it.isNotEmpty() } ?: return null
            if (!b.hasRemaining()) return null
            val w = b.get().toInt() and 0xFF
            // 0xFF means no role; any other byte that names no role rejects the whole invite
            // instead of falling back to null.
            val role = if (w == 0xFF) null else Role.fromWire(w) ?: return null
            val hostKey = field()?.takeIf { it.size == 32 } ?: return null
            val lan = field() ?: return null
            if (b.hasRemaining()) return null
            return Invite(setId, hostKey, token, role, if (lan.isEmpty()) null else String(lan, Charsets.UTF_8))
        }
    }
}
