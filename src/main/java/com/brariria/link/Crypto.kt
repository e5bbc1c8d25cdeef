/*
 * Wraps SHA-256, HMAC-SHA256 and Ed25519 from the JDK and Bouncy Castle, with keys and signatures
 * passed as raw byte arrays. One SecureRandom feeds both random bytes and key generation. Keys
 * made by generateKeyPair feed sign and publicKeyOf, and the result of sign is checked with
 * verify.
 */
package com.brariria.link

import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Hashes, random bytes and the set's Ed25519 keys (raw 32-byte keys). */
object Crypto {
    /**
     * Both keys hold the 32-byte encodings; privateKey is the seed that publicKeyOf and sign read.
     */
    class KeyPair(val publicKey: ByteArray, val privateKey: ByteArray)

    /**
     * A single generator, shared by randomBytes and generateKeyPair.
     */
    private val random = SecureRandom()

    /**
     * Parts are hashed in order, so sha256(a, b) equals the hash of a followed by b.
     */
    fun sha256(vararg parts: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        parts.forEach { md.update(it) }
        return md.digest()
    }

    /** HMAC-SHA256 of [parts] under [key]. */
    fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray {
        // A fresh Mac is made on every call, so concurrent callers share no MAC state.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        parts.forEach { mac.update(it) }
        return mac.doFinal()
    }

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    fun generateKeyPair(): KeyPair {
        val gen = Ed25519KeyPairGenerator()
        gen.init(Ed25519KeyGenerationParameters(random))
        val pair = gen.generateKeyPair()
        return KeyPair(
            (pair.public as Ed25519PublicKeyParameters).encoded,
            (pair.private as Ed25519PrivateKeyParameters).encoded,
        )
    }

    /**
     * Reads the first 32 bytes of privateKey and derives the same public key that generateKeyPair
     * paired with it.
     */
    fun publicKeyOf(privateKey: ByteArray): ByteArray =
        Ed25519PrivateKeyParameters(privateKey, 0).generatePublicKey().encoded

    /**
     * Ed25519 signatures are deterministic and 64 bytes long.
     */
    fun sign(privateKey: ByteArray, data: ByteArray): ByteArray {
        val s = Ed25519Signer()
        s.init(true, Ed25519PrivateKeyParameters(privateKey, 0))
        s.update(data, 0, data.size)
        return s.generateSignature()
    }

    /** False for a wrong signature and for a malformed key. */
    fun verify(publicKey: ByteArray, data: ByteArray, signature: ByteArray): Boolean = runCatching {
        val s = Ed25519Signer()
        s.init(false, Ed25519PublicKeyParameters(publicKey, 0))
        s.update(data, 0, data.size)
        s.verifySignature(signature)
    }.getOrDefault(false)
}
