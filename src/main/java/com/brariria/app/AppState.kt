package com.brariria.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brariria.app.controller.Controllers
import com.brariria.app.library.Library
import com.brariria.app.session.HostSession
import com.brariria.app.session.IdleEnd
import com.brariria.app.session.JoinSession
import com.brariria.app.session.MoveSessions
import com.brariria.app.session.Moves
import com.brariria.app.session.PhoneSettings
import com.brariria.app.ui.BoothShown
import com.brariria.app.ui.Shown
import com.brariria.app.ui.TWO_DECKS
import com.brariria.app.update.Updater
import com.brariria.link.Invite
import com.brariria.link.PeerState
import com.brariria.link.Role
import javax.swing.SwingUtilities
import javax.swing.Timer
import kotlin.concurrent.thread

object AppState {
    val app: Context = Context.app

    val library: Library by lazy { Library(app) }

    /** Sets up controllers and phone settings, loads the library in the background
     *  and starts the idle check. */
    fun init() {
        // Controllers and phone settings are set up before the background thread touches the
        // library.
        Controllers.init(app)
        PhoneSettings.init(app)
        // Touching the lazy property builds the library off the caller's thread; later readers
        // block until it is ready.
        thread(isDaemon = true, name = "library") { library }
        // Once a second, checks whether an idle hosted session should end the app.
        Timer(1000) {
            // Read once so the check and the due test see the same session.
            val current = host
            if (current == null) {
                // Without a hosted session the idle tracker is reset, so a new session starts its
                // idle time from zero.
                idleEnd = IdleEnd()
            } else if (idleEnd.due(System.nanoTime() / 1_000_000, inSight, current)) {
                quit()
            }
        }.start()
    }

    var screen by mutableStateOf<Screen>(Screen.Home)
    var settingsOpen by mutableStateOf(false)
    var host: HostSession? by mutableStateOf(null)
        internal set
    var join: JoinSession? by mutableStateOf(null)
        internal set
    val hosting get() = host != null
    // What the player currently shows; its surface gives the role for a move.
    var shownNow: Shown? = null
    // Called last when the app quits.
    var onQuit: () -> Unit = {}

    // Whether the window is in sight; the idle check takes it into account.
    var inSight = true
    private var idleEnd = IdleEnd()

    fun startHost() {
        if (host != null || join != null) return
        // Wired to moves before it is published, so role moves can reach it at once.
        host = HostSession(app, library).also { moves.wire(it) }
        screen = Screen.Host
        WinNative.awake(true)
        Controllers.sessionChanged()
    }

    // An invite waiting to be shown on the Home screen.
    var linkInvite by mutableStateOf<Invite?>(null)

    /** Shows an invite on Home, leaving an idle hosted session first. */
    fun openInvite(invite: Invite) {
        // A joined session or a busy hosted one keeps its place; the invite is dropped.
        if (join != null || !idle()) return
        if (host != null) leave()
        linkInvite = invite
        screen = Screen.Home
    }

    fun startJoin(invite: Invite, role: Role) {
        if (host != null || join != null) return
        // The booth is cleared before its surface is handed to the new join session.
        BoothShown.startFresh()
        join = JoinSession(app, invite, BoothShown.surface(TWO_DECKS), library).also { moves.wire(it) }
        screen = Screen.Join
        WinNative.awake(true)
        Controllers.sessionChanged()
    }

    /** Moves a session between roles; callbacks it posts run on the Swing thread. */
    private val moves by lazy {
        Moves(
            app,
            library,
            object : MoveSessions {
                override val host get() = this@AppState.host

                override val join get() = this@AppState.join

                // With nothing shown, a move defaults to the mixer role.
                override fun role() = shownNow?.surface ?: Role.MIXER

                override fun hosting(h: HostSession) {
                    this@AppState.host = h
                    this@AppState.join = null
                    screen = Screen.Host
                    Controllers.sessionChanged()
                }

                override fun joined(j: JoinSession) {
                    this@AppState.host = null
                    this@AppState.join = j
                    screen = Screen.Join
                    confirmingQuit = false
                    Controllers.sessionChanged()
                }

                override fun swapped(j: JoinSession) {
                    this@AppState.join = j
                    Controllers.sessionChanged()
                }
            },
        ) { block -> SwingUtilities.invokeLater { block() } }
    }

    fun quit() {
        // Leaving first stops sessions before an update is installed and the quit callback runs.
        leave()
        Updater.installOnQuit()
        onQuit()
    }

    /** Ends any session and returns to Home. */
    fun leave() {
        // Moves is told before the sessions stop, and only when one exists, so the lazy Moves is
        // not built just to leave.
        if (host != null || join != null) moves.leave()
        host?.stop()
        join?.stop()
        host = null
        join = null
        shownNow = null
        screen = Screen.Home
        confirmingQuit = false
        confirmingLeave = false
        // Back at Home nothing needs to keep the machine awake.
        WinNative.awake(false)
        Controllers.sessionChanged()
    }

    /** No deck holds a track and no peer is connected or offline. */
    private fun idle() =
        host.let { h -> h == null || h.playlist.loads.value.values.none { it != null && it.trackId != null && !it.failed } && h.peers.value.none { it.state == PeerState.CONNECTED || it.state == PeerState.OFFLINE } }

    var confirmingQuit by mutableStateOf(false)

    /** Quits at once when idle, otherwise asks for confirmation. */
    fun requestQuit() {
        if (idle()) quit() else confirmingQuit = true
    }

    var confirmingLeave by mutableStateOf(false)

    /** Leaves at once when hosting while idle, otherwise asks for confirmation. */
    fun requestLeave() {
        // A joined session always asks for confirmation, even when idle.
        if (host != null && idle()) leave() else confirmingLeave = true
    }
}
