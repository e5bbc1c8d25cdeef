package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/**
 * Scroll wheel. Off by default; when turned on for a subtree, onWheel
 * handlers inside it are skipped.
 */
val LocalWheelScrolls = compositionLocalOf { false }

private const val WHEEL_NOTCH = 8f

@Composable
fun Modifier.onWheel(enabled: Boolean = true, action: (Float) -> Unit): Modifier {
    val scrolls = LocalWheelScrolls.current
    // When disabled, or when LocalWheelScrolls is true for this subtree, the modifier comes back
    // unchanged and no wheel handler is installed.
    if (!enabled || scrolls) return this
    // rememberUpdatedState lets the pointer loop, keyed on Unit and never restarted, always call
    // the latest action the caller passed.
    val act by rememberUpdatedState(action)
    return pointerInput(Unit) { awaitPointerEventScope { onWheelEvents(act) } }
}

/** Right click reported as a position so the caller can pop a context menu. */
fun Modifier.rightClick(onClick: (IntOffset) -> Unit): Modifier =
    pointerInput(Unit) { awaitPointerEventScope { rightClickEvents(onClick) } }

/**
 * Context menu popover. Items dismiss the menu, then run their action.
 *
 * Wheel scrolling is OFF inside this popup's own tree.
 */
@Composable
fun ClickMenu(at: IntOffset, items: List<Pair<String, () -> Unit>>, onDismiss: () -> Unit) {
    // Focusable, so the popup takes focus and an outside click or back press reaches onDismiss.
    Popup(
        popupPositionProvider = AtPointer(at),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        CompositionLocalProvider(LocalWheelScrolls provides false) {
            Column(
                modifier = Modifier
                    .widthIn(min = 140.dp)
                    .shadow(12.dp, RoundedCornerShape(8.dp))
                    .clip(RoundedCornerShape(8.dp))
                    .background(Palette.surface2)
                    .border(1.dp, Palette.line, RoundedCornerShape(8.dp))
                    .padding(4.dp),
            ) {
                items.forEach { (label, act) ->
                    Text(
                        label,
                        modifier = Modifier
                            .clip(RoundedCornerShape(5.dp))
                            .clickable { onDismiss(); act() }
                            .padding(horizontal = 10.dp, vertical = 6.dp)
                            .widthIn(min = 120.dp),
                        color = Palette.text, fontSize = 13.sp, fontFamily = sora,
                    )
                }
            }
        }
    }
}

/**
 * Keyboard shortcut hint: small monospace in a thin border. Booth mode only.
 * Invisible otherwise so call sites stay simple. dark = drawn on an accent
 * surface.
 */
@Composable
fun KeyHint(key: String?, dark: Boolean = false) {
    // A null or empty key draws nothing, so call sites can pass a key without checking it first.
    if (!deskBooth || key.isNullOrEmpty()) return
    Text(
        key,
        modifier = Modifier
            .border(1.dp, if (dark) Palette.onAccent.copy(alpha = 0.6f) else Palette.line, RoundedCornerShape(4.dp))
            .padding(horizontal = 5.dp, vertical = 1.dp),
        color = if (dark) Palette.onAccent else Palette.text3, fontSize = 10.sp,
        fontWeight = FontWeight.Normal, fontFamily = FontFamily.Monospace,
        softWrap = false, maxLines = 1,
    )
}

/**
 * The desk's category divider: small uppercase semibold, letterspaced, dim.
 */
@Composable
fun GroupLabel(text: String, color: Color = Palette.text3) {
    // maxLines = 1 keeps the divider to a single line however long the label is.
    Text(
        text.uppercase(), color = color, fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = sora, letterSpacing = 1.sp, maxLines = 1,
    )
}

/** Pointer rest time before help shows, in milliseconds. */
private const val HELP_DELAY_MS = 1000L

/**
 * Help hover: a word panel for the control, shown through the help layer.
 * Booth mode only.
 */
@Composable
fun Modifier.help(text: String?): Modifier {
    // With booth mode off or no text, the modifier comes back unchanged, so no pointer handling or
    // layer entry is created.
    if (!deskBooth || text.isNullOrEmpty()) return this
    val words by rememberUpdatedState(text)
    val scope = rememberCoroutineScope()
    // A stable identity across recompositions, so helpEvents and helpDispose refer to the same
    // entry in the help layer.
    val key = remember { Any() }                    // identity this control holds in the layer
    // A one-slot holder that onPlaced overwrites on each placement without causing recomposition;
    // helpEvents reads the latest coordinates from it.
    val rect = remember { arrayOfNulls<LayoutCoordinates>(1) }
    // Keyed on Unit, so this runs only when the control leaves composition and clears its entry
    // from the help layer.
    DisposableEffect(Unit) { onDispose { helpDispose(key) } }
    return onPlaced { rect[0] = it }
        .pointerInput(Unit) { awaitPointerEventScope { helpEvents(key, scope, rect, words) } }
}

/**
 * The help panel, shown in a popup at the current help position.
 */
@Composable
fun HelpTipLayer() {
    // With no help text set, no popup is composed.
    val text = HelpTip.text ?: return
    // No panel while the booth keys are blocked.
    if (BoothKeys.blocked()) return
    val at = HelpTip.at
    // Not focusable and with no dismiss handler, the tip never takes input focus and closes only
    // when HelpTip.text is cleared.
    Popup(
        popupPositionProvider = TipAt(at),
        onDismissRequest = null,
        properties = PopupProperties(focusable = false),
    ) {
        Text(
            text,
            modifier = Modifier
                .widthIn(max = 320.dp)
                .shadow(6.dp, RoundedCornerShape(5.dp))
                .clip(RoundedCornerShape(5.dp))
                .background(Palette.surface3)
                .border(1.dp, Palette.line, RoundedCornerShape(5.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            color = Palette.text, fontSize = 12.sp, fontFamily = sora,
        )
    }
}
