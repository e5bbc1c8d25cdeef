/*
 * Runs a browser sign-in in the S256 challenge style of PKCE. create draws a random verifier and
 * state. url sends only the SHA-256 challenge of the verifier. The verifier itself goes to the
 * console later, on redeem or claim, and the answer is a SignIn with token, expiry and account.
 */
package com.brariria.console

import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.Serializable

@Serializable
data class Account(val name: String = "", val email: String) {
    /**
     * A blank name falls back to the email.
     */
    val displayName: String get() = name.ifBlank { email }
}

/** A console token, good until [expiresAt] (epoch ms). */
@Serializable
data class SignIn(val token: String, val expiresAt: Long, val user: Account)

/** A browser sign-in in progress: the code is redeemed with [verifier], the callback must carry [state]. */
class PendingSignIn private constructor(val verifier: String, val state: String) {
    /** The console's sign-in page for this attempt. */
    fun url(base: String, device: String): String {
        // The challenge is the unpadded base64url of the SHA-256 digest of the verifier's bytes.
        val challenge = b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        // Challenge and state are base64url, so they need no escaping; the device name and
        // redirect are encoded.
        return "${base.trimEnd('/')}/signin?challenge=$challenge&method=S256&state=$state" +
            "&device=${enc(device)}&redirect=${enc("tessera://signin")}"
    }

    companion object {
        private val random = SecureRandom()

        /**
         * 32 random bytes make a 43-character verifier, and 16 bytes make a 22-character state.
         */
        fun create(): PendingSignIn = PendingSignIn(token(32), token(16))

        /**
         * Rebuilds an attempt from a stored verifier and state without drawing new ones.
         */
        fun restore(verifier: String, state: String): PendingSignIn = PendingSignIn(verifier, state)

        private fun token(n: Int) = b64(ByteArray(n).also { random.nextBytes(it) })

        private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

        private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)
    }
}
