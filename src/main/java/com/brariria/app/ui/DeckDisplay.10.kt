package com.brariria.app.ui

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.brariria.link.Control
import com.brariria.link.DeckPlayhead
import com.brariria.link.Role
import com.brariria.link.systemMicros
import kotlin.ranges.coerceIn

// One pad of the loop row. A tap sends Control.id(deck, code) through `input`; the pad's
// toggle callback forwards its on/off state for the same control.
@Composable
private fun LoopButtonsButton(color: Color, phone: Boolean, input: Input, deck: Role, code: Int, label: String, width: Int, lit: Boolean, tint: Color = color, glyph: (@Composable (androidx.compose.ui.graphics.Color) -> Unit)? = null) {
	// Keyed on input, deck and code, so the lambda survives recomposition and is rebuilt only when
	// the target control changes. A tap never sends to a stale deck or code.
	val onClick = remember(input, deck, code) { { input(Control.id(deck, code), 0f, true) } }
	// Same keys as onClick; the toggle reports 1 for on and 0 for off.
	val onToggle = remember(input, deck, code) { { enabled: Boolean -> input(Control.id(deck, code), if (enabled) 1f else 0f, baton = true) } }
	Pad(label, tint, Modifier.width(width.dp), if (phone) 40 else 26, on = lit,
		textSize = if (phone) 13 else 11, onClick = onClick, glyph = glyph, onToggle = onToggle)
}

// Accessors for the seek preview's delegated state.
private var MutableState<Float?>.seekTarget: Float? get() = value; set(v) { value = v }
private var MutableState<Boolean>.seekDragging: Boolean get() = value; set(v) { value = v }
private var MutableState<WaveWindow>.seekHeld: WaveWindow get() = value; set(v) { value = v }
private val State<() -> WaveWindow>.seekShown: () -> WaveWindow get() = value
private var MutableLongState.seekReleasedAt: Long get() = longValue; set(v) { longValue = v }
private val State<(Float, Boolean) -> Unit>.seekSend: (Float, Boolean) -> Unit get() = value
private var MutableState<Float?>.seekGrabbed: Float? get() = value; set(v) { value = v }
private val State<DeckPlayhead?>.seekPlayhead: DeckPlayhead? get() = value

// Where the live playhead sits as a 0..1 fraction, for the scrub preview. Returns 0 when there
// is no playhead or no duration.
private fun seekPreviewLive(durationMs: Int, playhead: State<DeckPlayhead?>): Float {
	val h = playhead.seekPlayhead ?: return 0f
	// A non-positive duration returns 0 rather than dividing by it. The clamp keeps a position
	// read before the start or past the end inside 0..1, so an overrun shows as the track end.
	return if (durationMs > 0) (h.positionAt(systemMicros()) / durationMs).toFloat().coerceIn(0f, 1f) else 0f
}

private var androidx.compose.runtime.MutableIntState.keyDialogSemitones: Int
	get() = intValue; set(v) { intValue = v }
