package com.brariria.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.brariria.app.AppState
import com.brariria.app.Screen
import com.brariria.app.library.StandIn
import com.brariria.app.library.StorageUse
import com.brariria.app.library.StoredTrack
import com.brariria.app.session.PhoneSettings
import com.brariria.link.Crypto
import com.brariria.link.Invite
import com.brariria.link.Role
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

@OptIn(ExperimentalTestApi::class)
class ScreensTest {
    init {
        System.setProperty("tessera.lan.address", "127.0.0.1")
        StandIn.fresh()
    }

    @Test
    fun aPastedInviteJoinsAndAWrongOneSaysSo() = runComposeUiTest {
        setContent { ScanScreen(Role.DECK_A) }
        val field = onNodeWithText("Paste the DJ's pairing link + #code")
        field.performTextInput("tessera://join#not-a-code")
        onNodeWithText("That isn't a Tessera pairing code.").assertExists()
        assertNull(AppState.join)
        val invite = Invite(Crypto.randomBytes(8), Crypto.generateKeyPair().publicKey, Crypto.randomBytes(16), null, "127.0.0.1:9")
        field.performTextReplacement(invite.toUri())
        try {
            assertNotNull(AppState.join)
            assertEquals(Screen.Join, AppState.screen)
        } finally {
            AppState.leave()
        }
    }

    @Test
    fun theStorageSliderSetsTheLibrarysCap() = runComposeUiTest {
        setContent { SettingsRoute {} }
        assertEquals(10, PhoneSettings.maxStorageGb.value)
        // The slider sits under the "Max storage" row, inset 32 dp on each side of the window; its
        // right end is the last stop, no cap.
        val row = onNodeWithText("Max storage").fetchSemanticsNode().boundsInRoot
        val width = onRoot().fetchSemanticsNode().size.width
        val end = with(density) { Offset(width - 34.dp.toPx(), row.bottom + 28.dp.toPx()) }
        onRoot().performTouchInput { click(end) }
        waitForIdle()
        assertEquals(0, PhoneSettings.maxStorageGb.value)
        onNodeWithText("Unlimited").assertExists()
    }

    @Test
    fun losslessOverTheLimitAsksFirst() = runComposeUiTest {
        var lossless: Boolean? = null
        // 9.5 GB stored and 0.8 GB more for lossless passes the 10 GB limit; clearing the oldest
        // track alone brings it back under.
        val storage = StorageUse(
            tracks = 9_500_000_000L, losslessExtra = 800_000_000L,
            perTrack = listOf(StoredTrack("b", 1_000_000_000L, 2L), StoredTrack("a", 500_000_000L, 1L)),
        )
        setContent { SettingsScreen(storage, 100_000_000_000L, false, 10, null, { lossless = it }, {}, {}) }
        onNodeWithText("Lossless").performClick()
        onNodeWithText("Switching to lossless stems will exceed the storage limit. 1 track will be deleted.").assertExists()
        assertNull(lossless)
        onNodeWithText("OK").performClick()
        assertEquals(true, lossless)
    }

    @Test
    fun losslessUnderTheLimitSwitchesAtOnce() = runComposeUiTest {
        var lossless: Boolean? = null
        val storage = StorageUse(tracks = 2_000_000_000L, losslessExtra = 800_000_000L)
        setContent { SettingsScreen(storage, 100_000_000_000L, false, 10, null, { lossless = it }, {}, {}) }
        onNodeWithText("Lossless").performClick()
        assertEquals(true, lossless)
    }
}
