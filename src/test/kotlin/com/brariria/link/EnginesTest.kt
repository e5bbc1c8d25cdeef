package com.brariria.link

import com.brariria.app.transport.LinkSink
import com.brariria.app.transport.UdpEndpoint
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * A host and guests over UDP on 127.0.0.1, through the endpoint LanTransport opens; the sessions'
 * tests run LanTransport itself.
 */
class EnginesTest {
    private val loopback = InetAddress.getLoopbackAddress()
    private val closers = ArrayList<() -> Unit>()
    @Volatile private var ticking = true
    private val ticked = CopyOnWriteArrayList<() -> Unit>()

    init {
        Thread { while (ticking) { ticked.forEach { it() }; Thread.sleep(5) } }.apply { isDaemon = true; start() }
    }

    @AfterEach
    fun close() { ticking = false; closers.forEach { it() } }

    private fun endpoint(packet: (Path, ByteArray) -> Unit): UdpEndpoint {
        val socket = DatagramSocket(InetSocketAddress(loopback, 0))
        val ep = UdpEndpoint(socket, LinkKind.LAN, object : LinkSink {
            override fun onPacket(path: Path, packet: ByteArray) = packet(path, packet)
            override fun addPath(path: Path) {}
            override fun onPathClosed(path: Path) {}
        })
        closers += { ep.close() }
        return ep
    }

    private class Host : HostListener {
        val events = CopyOnWriteArrayList<Pair<Int, ReceivedEvent>>()
        val commands = CopyOnWriteArrayList<String>()
        val joined = CopyOnWriteArrayList<PeerInfo>()
        override fun onJoined(peer: PeerInfo) { joined += peer }
        override fun onPeersChanged() {}
        override fun onEvent(peerId: Int, event: ReceivedEvent) { events += peerId to event }
        override fun onControlsChanged(values: Map<Int, Float>) {}
        override fun onCommand(peerId: Int, kind: Int, arg: Int, text: String) { commands += "$peerId $kind $arg $text" }
    }

    private class Guest : JoinerListener {
        val states = CopyOnWriteArrayList<JoinState>()
        val commands = CopyOnWriteArrayList<String>()
        val shared = CopyOnWriteArrayList<Pair<Int, ByteArray>>()
        @Volatile var controls: Map<Int, Float> = emptyMap()
        override fun onStateChanged(state: JoinState) { states += state }
        override fun onEvent(event: ReceivedEvent) {}
        override fun onControlsChanged(values: Map<Int, Float>) { controls = values }
        override fun onDecksChanged(decks: Map<Role, DeckView>) {}
        override fun onAudio(block: AudioBlock, arrived: Long) {}
        override fun onShared(channel: Int, data: ByteArray) { shared += channel to data }
        override fun onCommand(kind: Int, arg: Int, text: String) { commands += "$kind $arg $text" }
        override fun onBridge(kinds: Int, hostKinds: Int) {}
    }

    private fun waitFor(what: String, check: () -> Boolean) {
        val until = System.nanoTime() + 5_000_000_000L
        while (!check()) {
            if (System.nanoTime() > until) fail("no $what")
            Thread.sleep(5)
        }
    }

    private fun join(host: HostEngine, hostEp: UdpEndpoint, invite: Invite, ear: Guest): JoinerEngine {
        lateinit var guest: JoinerEngine
        val ep = endpoint { path, packet -> guest.onPacket(path, packet) }
        guest = JoinerEngine(invite, Role.MIXER, "Guest", ear)
        guest.addPath(ep.pathTo(InetSocketAddress(loopback, hostEp.localPort)))
        ticked += { guest.tick() }
        return guest
    }

    @Test
    fun aGuestJoinsInItsRoleAndTradesWithTheHost() {
        val ear = Host()
        val host = HostEngine(ear)
        val hostEp = endpoint { path, packet -> host.onPacket(path, packet) }
        ticked += { host.tick() }
        val guestEar = Guest()
        val guest = join(host, hostEp, host.newInvite(Role.DECK_B), guestEar)

        waitFor("join") { guest.info().state == JoinState.CONNECTED }
        val peer = host.peers().single()
        assertEquals(Role.DECK_B, peer.surface)
        assertEquals(Role.DECK_B, guest.info().surface)
        assertEquals(peer.id, guest.id)
        assertEquals(listOf(JoinState.JOINING, JoinState.CONNECTED), guestEar.states)

        // A guest's press reaches the host's listener; the host's own press does too, as peer 0,
        // and its value reaches the guest.
        val xf = Control.id(Role.MIXER, 1)
        guest.input(xf, 0.5f, true, null)
        waitFor("guest event") { ear.events.any { (id, e) -> id == peer.id && e.control == xf && e.value == 0.5f } }
        val play = Control.id(Role.DECK_A, 1)
        host.input(play, 1f, true, null)
        assertTrue(ear.events.any { (id, e) -> id == 0 && e.control == play })
        waitFor("host control") { guestEar.controls[play] == 1f && guest.controls()[xf] == 0.5f }

        // A library bigger than many packets arrives whole; commands go both ways.
        val library = Random(4).nextBytes(300_000)
        host.share(1, library)
        guest.command(3, 0, "")
        host.command(peer.id, 11, 2, "run 2")
        waitFor("share") { guestEar.shared.any { it.first == 1 } }
        assertContentEquals(library, guestEar.shared.single { it.first == 1 }.second)
        waitFor("commands") { "${peer.id} 3 0 " in ear.commands && "11 2 run 2" in guestEar.commands }
    }

    @Test
    fun aUsedOrUnknownTokenIsRefusedAndAHostWithoutTheKeyIsNotBelieved() {
        val ear = Host()
        val host = HostEngine(ear)
        val hostEp = endpoint { path, packet -> host.onPacket(path, packet) }
        ticked += { host.tick() }
        val invite = host.newInvite(null)
        val first = join(host, hostEp, invite, Guest())
        waitFor("join") { first.info().state == JoinState.CONNECTED }

        // A second device with the same QR, and one with a token the host never made.
        val again = join(host, hostEp, invite, Guest())
        val forged = join(host, hostEp, Invite(invite.setId, invite.hostKey, Crypto.randomBytes(16), null, null), Guest())
        waitFor("refusals") { again.info().state == JoinState.DENIED && forged.info().state == JoinState.DENIED }
        assertEquals(1, ear.joined.size)
        assertEquals(2, host.peers().count { it.state == PeerState.REFUSED })

        // A host that can't sign for the set's key isn't believed, though it let the guest in.
        val other = host.newInvite(null)
        val misled = join(host, hostEp, Invite(other.setId, Crypto.generateKeyPair().publicKey, other.token, null, null), Guest())
        waitFor("second join") { ear.joined.size == 2 }
        Thread.sleep(100)
        assertEquals(JoinState.CONNECTING, misled.info().state)
    }
}
