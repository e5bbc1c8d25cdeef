/*
 * Runs whole sessions over UDP on the loopback address, with the app's own AppState as one device
 * and two Device helpers as others holding sessions the same way. Each test starts AppState as
 * host on the Swing thread, joins helpers through its invite, then polls until both sides agree.
 * The tests cover guest input, what a guest mirrors, a host handover, calibration commands and
 * recorded mixes. close leaves every session after each test and pauses before the next starts.
 */
package com.brariria.app.session

import android.content.Context
import com.brariria.app.AppState
import com.brariria.app.Screen
import com.brariria.app.library.Download
import com.brariria.app.library.Library
import com.brariria.app.library.SignInState
import com.brariria.app.library.StandIn
import com.brariria.link.CalText
import com.brariria.link.Control
import com.brariria.link.Invite
import com.brariria.link.JoinState
import com.brariria.link.PeerState
import com.brariria.link.Role
import java.io.File
import java.util.concurrent.Executors
import javax.swing.SwingUtilities
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Timeout

/** Devices in one set over UDP on 127.0.0.1: this program's AppState, and others holding their sessions as it does. */
@Timeout(120)
class SessionsTest {
    init {
        // Set in the constructor, before AppState or a session reads them; JUnit builds a new
        // instance for each test, so this runs each time.
        System.setProperty("tessera.lan.address", "127.0.0.1")
        System.setProperty("tessera.sim", "1")
    }

    /**
     * StandIn.dir is read only to run StandIn's initialiser, which starts the console and sets the
     * app's home before AppState is first loaded.
     */
    private val library = StandIn.dir.let { AppState.library }.also {
        // AppState.library outlives each test, so it signs in only when an earlier test hasn't.
        if (it.signIn.value !is SignInState.SignedIn) StandIn.signIn(it)
    }
    /**
     * Both helpers get this same Library object, so all three devices see one track list and one
     * set of downloads.
     */
    private val b = Device(library)
    private val c = Device(library)

    @AfterTest
    fun close() {
        // AppState leaves on the Swing thread, as the UI would; each helper leaves on its own move
        // thread.
        SwingUtilities.invokeAndWait { AppState.leave() }
        b.leave()
        c.leave()
        Thread.sleep(500)
    }

    @Test
    fun aGuestJoinsAndItsInputMovesTheHostDeck() {
        val host = startHost()
        val guest = b.startJoin(invite(host), Role.DECK_A)
        until { guest.info.value.state == JoinState.CONNECTED }
        StandIn.until { library.tracks.value.isNotEmpty() }
        host.playlist.load(Role.DECK_A, library.tracks.value.first())
        until { host.player!!.decks.value[Role.DECK_A]?.track?.loaded == true }
        // The guest's input on deck A's control 64 has to reach the host and set that deck
        // playing.
        guest.input(Control.id(Role.DECK_A, 64), 1f, true)
        until { host.player!!.decks.value[Role.DECK_A]?.playhead?.playing == true }
    }

    @Test
    fun theDevicesAndThePlaylistReachTheGuest() {
        val host = startHost()
        val guest = b.startJoin(invite(host), Role.DECK_B)
        until { guest.info.value.state == JoinState.CONNECTED }
        // Device 0 is the host, and the guest follows under its own id.
        until { guest.devices.value.map { it.id } == listOf(0, guest.id) }
        assertEquals(host.name, guest.devices.value[0].name)
        assertEquals(Role.DECK_B, guest.devices.value[1].surface)
        StandIn.until { library.tracks.value.isNotEmpty() }
        until { guest.playlist.tracks.value == library.tracks.value }
        assertEquals(listOf("all"), guest.playlist.sets.value?.map { it.id })
        until { guest.playlist.signIn.value == library.signIn.value }
        // What the host's deck holds comes after: its load, its download and its zoom wave.
        val track = library.tracks.value.last()
        host.playlist.load(Role.DECK_A, track)
        until { guest.playlist.loads.value[Role.DECK_A]?.trackId == track.id }
        until { guest.playlist.downloads.value[track.id] == Download.Done }
        until { guest.playlist.zoomWaves.value?.get(Role.DECK_A) != null }
    }

    @Test
    fun aHandoverEndsWithTheGuestHostingAndTheOldHostRejoined() {
        val host = startHost()
        val guest = b.startJoin(invite(host), Role.MIXER)
        val other = c.startJoin(invite(host), Role.DECK_B)
        until { guest.info.value.state == JoinState.CONNECTED && other.info.value.state == JoinState.CONNECTED }
        // The move needs a peer the host judges able to host, so the test waits for the guest to
        // qualify.
        until { host.peers.value.any { it.id == guest.id && host.canHost(it) } }
        StandIn.until { library.tracks.value.isNotEmpty() }
        val track = library.tracks.value.first()
        host.playlist.load(Role.DECK_A, track)
        until { host.player!!.decks.value[Role.DECK_A]?.track?.loaded == true }
        host.moveHost(guest.id)
        until { guest.handover.value?.to == guest.id }
        // A handover leaves b hosting and AppState rejoined as a guest, so all three must hold at
        // once; the longer wait allows for the move.
        until(30_000) { b.host != null && AppState.host == null && AppState.join?.info?.value?.state == JoinState.CONNECTED }
        assertEquals(Screen.Join, AppState.screen)
        // A matching set id shows the old host rejoined the set b now hosts rather than some other
        // set.
        assertTrue(AppState.join!!.setId.contentEquals(b.host!!.engine.setId))
        assertEquals(track.title, b.host!!.player!!.decks.value[Role.DECK_A]?.track?.title)
        // The new host's playlist knows the carried deck, so leaving it asks first.
        assertEquals(track.id, b.host!!.playlist.loads.value[Role.DECK_A]?.trackId)
        // The other guest follows to the new host.
        until { c.join !== other && c.join?.info?.value?.state == JoinState.CONNECTED }
        assertTrue(c.join!!.setId.contentEquals(b.host!!.engine.setId))
        // Two connected peers on the new host: AppState and c.
        until { b.host!!.peers.value.count { it.state == PeerState.CONNECTED } == 2 }
    }

    @Test
    fun aCalibrationPlansSlotAndTrimCommandsReachTheOutputs() {
        val host = startHost()
        val guest = b.startJoin(invite(host), Role.MIXER)
        until { guest.info.value.state == JoinState.CONNECTED }
        val outputs = host.player!!.outputs
        until { outputs.playing.value.isNotEmpty() }
        // The host's calibrator tells the hub what it plays every half second.
        Thread.sleep(700)
        // The guest listens; the host's own outputs are the ones lined up.
        guest.calibrator.start()
        until { guest.calibrator.slots.isNotEmpty() }
        // Each entry maps a run to its slots, one for each output the host is playing.
        val (run, slots) = guest.calibrator.slots.entries.first()
        assertEquals(outputs.playing.value.size, slots.size)
        // The host records, for that run, the outputs it covers in the order they play.
        until { host.calibrator.runs[run] == outputs.playing.value.map { it.first } }
        // No microphone here: the guest sends the trims a listener would have worked out.
        guest.engine.command(12, 0, CalText.Trims(run, mapOf(0 to 1500)).text())
        until { outputs.setup().trims[outputs.playing.value.first().first] == 1500 }
    }

    @Test
    fun aRecordedMixIsSavedSharedAndDeletedThroughTheLibrary() {
        // Deleted first so the host starts with only the mix written next.
        val file = File(Context.app.filesDir, "recorded-mixes.json").apply { delete() }
        val mix = RecordedMix(MixStore.newId(), "alpha-one", "beta-two", at = System.currentTimeMillis(), v = 2,
            tape = TapeData.of(DoubleArray(37), DoubleArray(0), DoubleArray(0)))
        // Written through a separate MixStore on the same file before the host starts, so the host
        // has to load it from disk.
        MixStore(file).add(mix)
        val mixes = startHost().playlist
        until { mixes.mixes.value.map { it.id } == listOf(mix.id) }
        mixes.saveMix(mix.id)
        // After saving, the console's listing, read as raw text, must name the mix.
        until { listed()?.contains(mix.id) == true }
        mixes.shareMix(mix.id)
        until { mixes.mixes.value.single().shareUrl != null }
        mixes.deleteMix(mix.id)
        // A null listing counts as not yet settled, so the wait ends only on a real listing
        // without the id.
        until { mixes.mixes.value.isEmpty() && listed()?.contains(mix.id) == false }
    }

    /** The mixes the console lists; null while a listing races a delete there. */
    private fun listed(): String? = runCatching { library.client.mixes() }.getOrNull()

    /** This program hosts, as Home's Host button starts it. */
    private fun startHost(): HostSession {
        SwingUtilities.invokeAndWait { AppState.startHost() }
        // invokeAndWait returns after AppState has started hosting, so host is set by here.
        return AppState.host!!
    }

    /** The invite link the host shows, as another device reads it. */
    private fun invite(host: HostSession): Invite {
        // An invite is built only once the host knows its LAN address.
        until { host.lanAddress.value != null }
        // Goes through a URI and back, as another device reading the link would.
        return Invite.parse(host.newInvite(null).toUri())!!
    }

    /**
     * Waits longer by default than StandIn.until, since these checks cross the network.
     */
    private fun until(ms: Long = 15_000, ok: () -> Boolean) = StandIn.until(ms, ok)

    /** One device's sessions, made and handed on as AppState makes them, with moves posted to one thread. */
    private class Device(private val library: Library) : MoveSessions {
        @Volatile override var host: HostSession? = null
        @Volatile override var join: JoinSession? = null
        // One daemon thread runs every move in order and doesn't keep the JVM alive.
        private val loop = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
        private val moves = Moves(Context.app, library, this) { block -> loop.execute(block) }

        override fun role() = Role.MIXER
        // Moves calls these when a handover changes this device's role; the fields are volatile
        // because the test thread reads them.
        override fun hosting(h: HostSession) { host = h; join = null }
        override fun joined(j: JoinSession) { host = null; join = j }
        override fun swapped(j: JoinSession) { join = j }

        // Wired to moves so a later handover can replace this session.
        fun startHost() = HostSession(Context.app, library).also { moves.wire(it); host = it }

        fun startJoin(invite: Invite, role: Role) =
            JoinSession(Context.app, invite, role, library).also { moves.wire(it); join = it }

        fun leave() {
            // Runs on the move thread after any queued move and blocks until done, so no move
            // lands after the sessions stop.
            loop.submit { moves.leave(); host?.stop(); join?.stop(); host = null; join = null }.get()
        }
    }
}
