/*
 * Encodes and parses frames made of a type byte, a two-byte big-endian payload length and the
 * payload. Parser keeps partial input between feed calls and returns each frame it has received in
 * full. INVITE payloads put a via-cable flag byte before the URI bytes.
 */
package com.brariria.app.transport

/**
 * Cable endpoint negotiation frames.
 *
 * Framing: type byte + 2-byte BE length.
 */
object CableFrames {
    const val HEADER = 3
    const val MAX_PAYLOAD = 0xFFFF

    class Frame(val type: Int, val payload: ByteArray)

    fun encode(type: Int, payload: ByteArray): ByteArray? {
        /**
         * The two-byte length field cannot hold more than 65535, so a larger payload gives null
         * instead of a frame.
         */
        if (payload.size > MAX_PAYLOAD) return null
        val f = ByteArray(HEADER + payload.size)
        /**
         * Only the low byte of type is kept. The parser reads it back as an unsigned value from 0
         * to 255.
         */
        f[0] = type.toByte()
        f[1] = (payload.size shr 8).toByte()
        f[2] = payload.size.toByte()
        payload.copyInto(f, HEADER)
        return f
    }

    class Parser {
        private var pending = ByteArray(0)
        fun feed(bytes: ByteArray, n: Int = bytes.size): List<Frame> {
            pending += bytes.copyOf(n)
            val out = ArrayList<Frame>()
            var at = 0
            while (pending.size - at >= HEADER) {
                val len = ((pending[at + 1].toInt() and 0xFF) shl 8) or
                    (pending[at + 2].toInt() and 0xFF)
                // This waits for the whole payload. For example, with 5 bytes buffered and a
                // length of 4, 5 - 0 - 3 = 2 < 4, so the loop stops and the bytes stay buffered.
                if (pending.size - at - HEADER < len) break
                out.add(Frame(pending[at].toInt() and 0xFF, pending.copyOfRange(at + HEADER, at + HEADER + len)))
                at += HEADER + len
            }
            // The unread tail is kept, so a frame split across two feed calls is finished on a
            // later call.
            pending = pending.copyOfRange(at, pending.size)
            return out
        }
    }

    /** INVITE payload: viaCable byte + utf-8 invite URI. */
    fun invitePayload(uri: String, viaCable: Boolean): ByteArray =
        byteArrayOf(if (viaCable) 1 else 0) + uri.toByteArray()

    data class CableInvite(val uri: String, val viaCable: Boolean)

    fun parseInvite(payload: ByteArray): CableInvite? {
        // The payload needs the flag byte and at least one URI byte.
        if (payload.size < 2) return null
        return CableInvite(String(payload, 1, payload.size - 1), payload[0] == 1.toByte())
    }
}
