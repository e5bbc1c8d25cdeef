/*
 * Drives the booth's Compose UI without a device. Asked stands in for the library's playlist and
 * records loads, auto mix requests and set requests, while input records each control and value
 * the UI sends. Each test renders one piece, such as the booth, the library panel or the mixer
 * surface, then clicks, types or drags and checks what reached those recorders or the order the
 * table shows. fresh resets the booth's shown state and the table's shared sort and fit choices
 * before each test, since they outlive a composition.
 */
package com.brariria.app.ui

import android.content.Context
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.brariria.app.MainKeyHandler
import com.brariria.app.audio.DeckLoad
import com.brariria.app.audio.Phrases
import com.brariria.app.audio.ZoomWave
import com.brariria.app.library.Downloads
import com.brariria.app.library.Playlist
import com.brariria.app.library.SignInState
import com.brariria.app.session.AutoStatus
import com.brariria.app.session.MixSummary
import com.brariria.console.Account
import com.brariria.console.SetSummary
import com.brariria.console.Track
import com.brariria.link.Control
import com.brariria.link.DeckTrack
import com.brariria.link.DeckView
import com.brariria.link.Levels
import com.brariria.link.Role
import kotlinx.coroutines.flow.MutableStateFlow
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** A playlist that keeps what the booth asks of it. */
private class Asked(tracks: List<Track> = emptyList()) : Playlist {
    /**
     * Starts signed out, idle and with output working, so a panel renders its plain state unless a
     * test changes these flows.
     */
    override val signIn = MutableStateFlow<SignInState>(SignInState.SignedOut)
    override val tracks = MutableStateFlow<List<Track>?>(tracks)
    override val sets = MutableStateFlow<List<SetSummary>?>(emptyList())
    override val downloads = MutableStateFlow(Downloads())
    override val loading = MutableStateFlow(false)
    override val message = MutableStateFlow<String?>(null)
    override val loads = MutableStateFlow<Map<Role, DeckLoad?>>(emptyMap())
    override val zoomWaves = MutableStateFlow<Map<Role, ZoomWave>?>(null)
    override val phrases = MutableStateFlow<Map<Role, Phrases>>(emptyMap())
    override val outputOk = MutableStateFlow(true)
    override val auto = MutableStateFlow<AutoStatus?>(null)
    override val mixes = MutableStateFlow<List<MixSummary>>(emptyList())
    override val canAuto = MutableStateFlow(true)
    override val ready = MutableStateFlow(true)
    override val revision = MutableStateFlow(0)
    override val onThisPhone = true
    /**
     * Each load is kept in order for a test to compare.
     */
    val loaded = mutableListOf<Pair<Role, Track>>()
    var autoOn: Pair<Boolean, String?>? = null
    var setsAsked = 0
    /**
     * Counts each request for a set's tracks and always answers with none.
     */
    override suspend fun setTracks(id: String) = emptyList<Track>().also { setsAsked++ }
    override fun load(deck: Role, track: Track) { loaded += deck to track }
    override fun downloadAll(setId: String?, missing: List<String>) {}
    override fun refresh() {}
    override fun setAuto(on: Boolean, setId: String?) { autoOn = on to setId }
    override fun autoMixNow() {}
    override fun autoSkip() {}
    override fun autoPick(technique: Int) {}
    override fun signOut() {}
    override fun beginSignIn(context: Context) {}
    override fun cancelSignIn() {}
}

@OptIn(ExperimentalTestApi::class)
class BoothTest {
    private val sent = mutableListOf<Pair<Int, Float>>()
    /**
     * The last two arguments are dropped; the tests check only the control and its value.
     */
    private val input = Input { control, value, _, _ -> sent += control to value }

    @BeforeTest
    fun fresh() {
        BoothShown.startFresh()
        // DeskTable holds its sort and fit choices outside any composition, so they are cleared
        // here.
        DeskTable.sort = null
        DeskTable.fitsBpm = false
        DeskTable.fitsKey = false
    }

    @Test
    fun aKeyPlaysDeckA() = runComposeUiTest {
        val focus = FocusRequester()
        setContent {
            val keys = rememberKeyTarget(emptyMap(), input, emptyMap(), Asked())
            // MainKeyHandler sees keys before the children do; the box must hold focus for a key
            // press to reach it.
            Box(Modifier.onPreviewKeyEvent(MainKeyHandler).focusRequester(focus).focusable().testTag("window")) {
                Booth({}, {}, {}, {}, keys, false, {}, false, {}) {}
            }
        }
        // Focus is requested once composition is idle, when the requester is attached.
        runOnIdle { focus.requestFocus() }
        onNodeWithTag("window").performKeyInput { pressKey(Key.Z) }
        // Z sends deck A's control 1 twice: 1 on key down, then 0 on key up.
        assertEquals(listOf(Control.id(Role.DECK_A, 1) to 1f, Control.id(Role.DECK_A, 1) to 0f), sent)
    }

    @Test
    fun draggingARowOntoADeckLoadsIt() = runComposeUiTest {
        val list = Asked(listOf(Track("t1", "First", "Someone", 124.0, "8A", 200_000)))
        setContent {
            Row(Modifier.fillMaxSize()) {
                Box(Modifier.size(200.dp).then(loadTarget(Role.DECK_A, 1)).testTag("deck"))
                Box(Modifier.width(440.dp).fillMaxHeight()) { LibraryPanel(list, emptyMap()) { emptyMap() } }
            }
        }
        val deck = onNodeWithTag("deck").fetchSemanticsNode().boundsInRoot
        val row = onNodeWithText("First").fetchSemanticsNode().boundsInRoot
        onNodeWithText("First").performMouseInput {
            // Presses on the row and first moves 40 px left, so the gesture is already a drag
            // before heading for the deck.
            moveTo(center)
            press()
            moveBy(Offset(-40f, 0f))
            // Positions here are relative to the row, so subtracting the row's top-left turns the
            // deck's centre in root space into row space.
            moveTo(deck.center - row.topLeft)
            release()
        }
        assertEquals(listOf(Role.DECK_A to list.tracks.value!!.first()), list.loaded)
    }

    @Test
    fun autoMixTurnsOnAndOffFromTheLibrary() = runComposeUiTest {
        val list = Asked()
        setContent { LibraryPanel(list, emptyMap()) { emptyMap() } }
        onNodeWithContentDescription("Auto mix").performClick()
        // Turned on from All tracks, it asks with no set id.
        assertEquals(true to null, list.autoOn)
        // Running from All tracks it has no set, yet shows on with its controls, and a click stops it.
        // The running button's light never rests, so the clock moves by hand.
        mainClock.autoAdvance = false
        // A default AutoStatus marks auto mix as running.
        list.auto.value = AutoStatus()
        mainClock.advanceTimeByFrame()
        // The running controls show once a frame has passed.
        onNodeWithText("Mix now").assertExists()
        onNodeWithContentDescription("Auto mix").performClick()
        assertEquals(false to null, list.autoOn)
    }

    @Test
    fun aSignedOutPanelAsksForNoSet() = runComposeUiTest {
        val list = Asked(listOf(Track("t1", "First")))
        list.signIn.value = SignInState.SignedIn(Account("DJ", "dj@localhost"))
        list.sets.value = listOf(SetSummary("s1", "Friday"))
        setContent { LibraryPanel(list, emptyMap()) { emptyMap() } }
        // Clicking the set asks the playlist once for its tracks.
        onNodeWithText("Friday").performClick()
        waitUntil { list.setsAsked == 1 }
        // Sign out clears the tracks, as Library.signOut does.
        list.signIn.value = SignInState.SignedOut
        list.tracks.value = emptyList()
        waitForIdle()
        // Signing out and clearing tracks must not ask for the set again.
        assertEquals(1, list.setsAsked)
    }

    @Test
    fun aSharedMixShowsItsLinkToCopy() = runComposeUiTest {
        val url = "http://127.0.0.1:8787/m/one"
        val list = Asked()
        list.mixes.value = listOf(MixSummary("m1", "a", "b", "Alpha", "Beta", saved = true, shareUrl = url))
        setContent { LibraryPanel(list, emptyMap()) { emptyMap() } }
        onNodeWithText(url).assertExists()
        onNodeWithText("Copy link").performClick()
        // Copy link puts the URL on the system clipboard as plain text.
        assertEquals(url, Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor))
    }

    @Test
    fun theCrossfaderSendsItsControl() = runComposeUiTest {
        mainClock.autoAdvance = false
        setContent {
            CompositionLocalProvider(LocalBooth provides true) {
                Box(Modifier.width(340.dp)) { MixerSurface(Role.DECK_A to Role.DECK_B, emptyMap(), input, emptyMap()) { Levels() } }
            }
        }
        val label = onNodeWithText("Crossfader").fetchSemanticsNode().boundsInRoot
        // Clear of the double-click window that counts from a clock starting at zero.
        mainClock.advanceTimeBy(1_000)
        onRoot().performMouseInput {
            // Presses 120 dp right of the label's left edge on its centre line and drags 60 dp
            // further right, which must raise the value sent.
            val at = Offset(label.left + 120.dp.toPx(), label.center.y)
            moveTo(at)
            press()
            moveTo(at + Offset(60.dp.toPx(), 0f))
            release()
        }
        val last = sent.last()
        // The last value sent belongs to the mixer's control 1, the crossfader.
        assertEquals(Control.id(Role.MIXER, 1), last.first)
        assertTrue(last.second > 0f, "$sent")
    }

    @Test
    fun sortAndFitReorderTheTable() = runComposeUiTest {
        val list = Asked(listOf(
            Track("s", "Slow", bpm = 90.0, key = "8A"),
            Track("f", "Fast", bpm = 128.0, key = "3B"),
            Track("m", "Mid", bpm = 124.0, key = "9A"),
        ))
        // Deck A plays a 124 BPM track on the main mix, so the library fits to it.
        val values = mapOf(Control.id(Role.DECK_A, 64) to 1f, Control.id(Role.MIXER, Control.channel(Role.DECK_A)) to 1f)
        // Deck A's track is 124 BPM in key 8A, the one the fit filters compare with.
        val decks = mapOf(Role.DECK_A to DeckView(DeckTrack(1, "On A", "", 200_000, 124f, ByteArray(0), 0f, "8A"), null))
        setContent { LibraryPanel(list, values) { decks } }
        // Sorts the names by each row's top on screen, giving the order shown.
        fun order() = listOf("Slow", "Fast", "Mid").sortedBy { onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        // Ascending by BPM: Slow at 90, Mid at 124, Fast at 128.
        onNodeWithText("BPM").performClick()
        assertEquals(listOf("Slow", "Mid", "Fast"), order())
        // The header shows an arrow once sorted, and a second click reverses the order.
        onNodeWithText("BPM ▴").performClick()
        assertEquals(listOf("Fast", "Mid", "Slow"), order())
        // 6% of 124 is 7.44, so the range is 116.56 to 131.44: Slow at 90 drops, while Mid and
        // Fast stay.
        onNodeWithText("BPM ±6%").performClick()
        onNodeWithText("Slow").assertDoesNotExist()
        // 9A sits next to 8A on the wheel but 3B doesn't, so Fast drops and Mid stays.
        onNodeWithText("Fits key · 8A").performClick()
        onNodeWithText("Fast").assertDoesNotExist()
        onNodeWithText("Mid").assertExists()
    }

    @Test
    fun keysFitAroundTheWheel() {
        // 12A wraps round to 1A, and the same number fits across letters; 8A to 9B changes both
        // number and letter, so it doesn't fit.
        assertTrue(keysFit("12A", "1A"))
        assertTrue(keysFit("8A", "8B"))
        assertFalse(keysFit("8A", "9B"))
        // 64 fits 128 at double speed, while 90 against 124 is too far apart either way.
        assertTrue(bpmFits(64.0, 128.0))
        assertFalse(bpmFits(90.0, 124.0))
    }
}
