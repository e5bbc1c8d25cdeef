package com.brariria.link

import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class InviteTest {
    /** As HostSession makes one for a follower: fresh set id and key pair, a 16-byte token, the LAN hint. */
    private val keys = Crypto.generateKeyPair()
    private val made = Invite(Crypto.randomBytes(8), keys.publicKey, Crypto.randomBytes(16), null, "127.0.0.1:47800")

    private fun assertSame(a: Invite, b: Invite?) {
        assertNotNull(b)
        assertContentEquals(a.setId, b.setId)
        assertContentEquals(a.hostKey, b.hostKey)
        assertContentEquals(a.token, b.token)
        assertEquals(a.role, b.role)
        assertEquals(a.lanAddress, b.lanAddress)
    }

    @Test
    fun theQrTextComesBackWholeThroughParseAndParseLink() {
        val uri = made.toUri()
        assertSame(made, Invite.parse(uri))
        assertSame(made, Invite.parseLink(uri))
        // A pasted https pairing link carries the same code after '#'.
        assertSame(made, Invite.parseLink("https://example.invalid/join#" + uri.substringAfter('#')))
        val withRole = Invite(made.setId, made.hostKey, made.token, Role.DECK_C, null)
        assertSame(withRole, Invite.parse(withRole.toUri()))
    }

    @Test
    fun theSignInCallbackIsNotAnInvite() {
        assertNull(Invite.parseLink("tessera://signin?code=abc&state=xyz"))
        assertNull(Invite.parseLink("tessera://signin#" + made.toUri().substringAfter('#')))
        assertNull(Invite.parse("tessera://signin?code=abc"))
        assertNull(Invite.parse(made.toUri().dropLast(4)))
    }

    @Test
    fun onlyTheSetKeySignsForTheSet() {
        val challenge = Crypto.randomBytes(32)
        val sig = Crypto.sign(keys.privateKey, challenge)
        assertTrue(Crypto.verify(made.hostKey, challenge, sig))
        assertContentEquals(keys.publicKey, Crypto.publicKeyOf(keys.privateKey))
        assertFalse(Crypto.verify(Crypto.generateKeyPair().publicKey, challenge, sig))
        assertFalse(Crypto.verify(made.hostKey, challenge + 1, sig))
    }
}
