/*
 * Turns Compose key events into deck control presses and releases on the current KeyTarget, and
 * also handles the shortcuts for search, leaving and library navigation. On key down, a control id
 * is pressed with 1f and stored in held under its key. The matching key up sends 0f for that same
 * id. Jump pads fire once and are then swallowed in jumping until the key is released. The typing
 * and blocked flags gate key down handling, and releaseAll drains both sets.
 */
package com.brariria.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.brariria.link.Control
import com.brariria.link.Role

object BoothKeys {
    /**
     * While this is null, handle returns false for every event, so keys fall through to the rest
     * of the UI.
     */
    var target: KeyTarget? = null
    /**
     * While set, only plain Escape, Enter or NumPadEnter are consumed (to call unfocus); other
     * keys are left for the text field.
     */
    var typing = false
    var field: Rect? = null
    var unfocus: () -> Unit = {}
    var searching by mutableStateOf(false)
    var blocked: () -> Boolean = { false }

    // Keys currently holding a control down, released on key up
    private val held = HashMap<Key, Int>()
    // Jump pad keys already fired, swallowed until released
    private val jumping = HashSet<Key>()
    /**
     * Wall-clock milliseconds of the last Ctrl or Meta+F, set together with searching.
     */
    var searchAsked = 0L
        private set

    fun handle(e: KeyEvent): Boolean {
        val keys = target ?: return false
        val down = e.type == KeyEventType.KeyDown
        if (e.type != KeyEventType.KeyDown && e.type != KeyEventType.KeyUp) return false
        if (!down) {
            // Key up is handled before the blocked check, so a control pressed earlier is still
            // released while blocked.
            if (jumping.remove(e.key)) return true
            held.remove(e.key)?.let { keys.input(it, 0f, true); return true }
            return false
        }
        if (blocked()) return false
        HelpTip.hideAll()

        // Meta counts as Ctrl, so Cmd+F and Cmd+Shift+L behave like their Ctrl forms.
        val ctrl = e.isCtrlPressed || e.isMetaPressed
        val plain = !ctrl && !e.isShiftPressed && !e.isAltPressed

        if (ctrl && !e.isShiftPressed && !e.isAltPressed && e.key == Key.F) {
            if (!BoothShown.libraryOpen) BoothShown.toggle(Role.PLAYLIST)
            searchAsked = System.currentTimeMillis(); searching = true
            return true
        }
        if (ctrl && e.isShiftPressed && !e.isAltPressed && e.key == Key.L) {
            leaveBooth(); return true
        }

        if (typing) {
            if (plain && (e.key == Key.Escape || e.key == Key.Enter || e.key == Key.NumPadEnter)) { unfocus(); return true }
            return false
        }

        if (BoothShown.libraryOpen) {
            // Shift+Left loads the first deck of the layer and Shift+Right the second, so the C/D
            // layer maps Left to DECK_C.
            val layer = if (BoothShown.cdLayer) listOf(Role.DECK_C, Role.DECK_D) else TWO_DECKS
            if (plain && e.key == Key.DirectionUp) { keys.move(-1); return true }
            if (plain && e.key == Key.DirectionDown) { keys.move(1); return true }
            if (e.isShiftPressed && !ctrl && !e.isAltPressed && e.key == Key.DirectionLeft) { keys.load(layer[0]); return true }
            if (e.isShiftPressed && !ctrl && !e.isAltPressed && e.key == Key.DirectionRight) { keys.load(layer[1]); return true }
        }
        if (!plain) return false

        // Keys outside the pad layout return false unhandled.
        val key = keyChar(e.key) ?: return false
        val values = keys.values()
        // The first deck whose layout matches the key wins, and the loop stops there by returning.
        for (role in Role.DECKS) {
            val layout = DeckKeys.of(role)
            val slot = layout.pads.indexOf(key)
            val id = when {
                key == layout.play -> Control.id(role, 1)
                key == layout.cue -> Control.id(role, 2)
                key == layout.sync -> Control.id(role, 6)
                slot >= 0 -> when (DeskOwn.picks[role]) {
                    null -> {
                        // Loop mode holds only when control 11 reads exactly 1f; otherwise pad
                        // slot 2 maps to control 18 (16 + slot).
                        val loops = values[Control.id(role, 11)] == 1f
                        if (loops) Control.id(role, Control.loopPad(slot, Control.shortLoops(role, values)).first)
                        else Control.id(role, 16 + slot)
                    }
                    OwnPads.JUMP -> {
                        // add is false for auto-repeat key downs, so one press jumps once.
                        if (jumping.add(e.key)) keys.jump(role, JUMP_BEATS[slot])
                        return true
                    }
                    OwnPads.FX -> {
                        // FxRoute.only runs before the press, and held stores the beat FX id so
                        // key up releases that id.
                        if (e.key in held) return true
                        val fx = Control.id(Role.BEAT_FX, PAD_FX[slot])
                        FxRoute.only(role, values, keys.input)
                        held[e.key] = fx
                        keys.input(fx, 1f, true)
                        return true
                    }
                }
                else -> null
            }
            if (id != null) {
                // Repeated key downs while held are consumed without resending 1f.
                if (e.key !in held) { held[e.key] = id; keys.input(id, 1f, true) }
                return true
            }
        }
        return false
    }

    fun hideTips() = HelpTip.hideAll()

    fun releaseAll() {
        val keys = target
        // With a null target, nothing is sent but both sets are still cleared.
        for (id in held.values) keys?.input?.invoke(id, 0f, true)
        held.clear()
        jumping.clear()
    }

    private fun keyChar(key: Key): String? = when (key) {
        Key.Z -> "Z"; Key.X -> "X"; Key.S -> "S"; Key.L -> "L"
        Key.Slash -> "/"; Key.Period -> "."
        Key.One -> "1"; Key.Two -> "2"; Key.Three -> "3"; Key.Four -> "4"
        Key.Seven -> "7"; Key.Eight -> "8"; Key.Nine -> "9"; Key.Zero -> "0"
        Key.Q -> "Q"; Key.W -> "W"; Key.E -> "E"; Key.R -> "R"
        Key.U -> "U"; Key.I -> "I"; Key.O -> "O"; Key.P -> "P"
        else -> null
    }
}
