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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.layout.positionInWindow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
    val act = rememberUpdatedState(action)
    return pointerInput(Unit) { awaitPointerEventScope { wheelScroll(act) } }
}

/** Right click reported as a position so the caller can pop a context menu. */
fun Modifier.rightClick(onClick: (IntOffset) -> Unit): Modifier =
    pointerInput(onClick) { awaitPointerEventScope { rightClick(onClick) } }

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
                        color = Palette.text, fontSize = 13.sp, fontFamily = Sora,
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
        fontFamily = Sora, letterSpacing = 1.sp, maxLines = 1,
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
    val words = rememberUpdatedState(text)
    val scope = rememberCoroutineScope()
    // A stable identity across recompositions, so helpPointer and HelpDisposer refer to the same
    // entry in the help layer.
    val key = remember { Any() }                    // identity this control holds in the layer
    // A one-slot holder that onPlaced overwrites on each placement without causing recomposition;
    // helpPointer reads the latest coordinates from it.
    val rect = remember { arrayOfNulls<LayoutCoordinates>(1) }
    // Keyed on Unit, so this runs only when the control leaves composition and clears its entry
    // from the help layer.
    DisposableEffect(Unit) { HelpDisposer(key) }
    return onPlaced { rect[0] = it }
        .pointerInput(Unit) { awaitPointerEventScope { helpPointer(key, scope, rect, words) } }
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
            color = Palette.text, fontSize = 12.sp, fontFamily = Sora,
        )
    }
}

/** Feed vertical wheel movement to [act], eight units per wheel step, consuming each
 *  non-zero scroll so it is not handled again underneath. */
internal suspend fun AwaitPointerEventScope.wheelScroll(act: State<(Float) -> Unit>) {
    while (true) {
        val event = awaitPointerEvent()
        // Only scrolls matter here; every other event passes through unconsumed.
        if (event.type != PointerEventType.Scroll) continue
        val change = event.changes.firstOrNull() ?: continue
        // Negated so that wheeling down gives a negative value; a step of 1 yields -8.
        val y = -change.scrollDelta.y * WHEEL_NOTCH
        // A zero step is neither consumed nor passed on, so it stays available to other handlers.
        if (y != 0f) { change.consume(); act.value(y) }
    }
}

/** Run [onClick] with the pointer position when a secondary-button press lands.
 *
 *  The press is consumed in the initial pass, so handlers further down do not also
 *  treat it as their own. */
internal suspend fun AwaitPointerEventScope.rightClick(onClick: (IntOffset) -> Unit) {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
            // A press with no changes is skipped without consuming anything.
            val change = event.changes.firstOrNull() ?: continue
            change.consume()
            // Offsets are truncated to whole pixels, in the target's local coordinates: 12.7
            // becomes 12.
            onClick(IntOffset(change.position.x.toInt(), change.position.y.toInt()))
        }
    }
}

/** `DisposableEffect` result that withdraws this target's tip when it leaves the composition. */
internal class HelpDisposer(private val key: Any?) : DisposableEffectResult {
    /**
     * Hides by key, so a tip now owned by another target is presumably left in place.
     */
    override fun dispose() = HelpTip.hide(key)
}

/** The [helpTarget] hover body: keep a show task pending while hovering, and withdraw our
 *  tip on a press, scroll or exit.
 *
 *  Initial pass sees pointer events before the target does, so a press on this control
 *  withdraws the tip and cancels any pending show before the control handles it. */
internal suspend fun AwaitPointerEventScope.helpPointer(
    key: Any?,
    scope: CoroutineScope,
    position: Array<LayoutCoordinates?>,
    words: State<String>,
) {
    var showTask: Job? = null
    // Clears the pending show as well as the tip, so a cancelled countdown cannot surface a tip
    // later.
    fun stop() {
        showTask?.cancel()
        showTask = null
        HelpTip.hide(key)
    }
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val change = event.changes.firstOrNull() ?: continue
        // Enter/Move arm the countdown; a press, scroll or leave withdraws it.
        when (event.type) {
            PointerEventType.Enter, PointerEventType.Move -> Unit
            PointerEventType.Press, PointerEventType.Exit, PointerEventType.Scroll -> {
                stop(); continue
            }
            else -> continue
        }
        // A drag never surfaces a tip, not even one shown before it began.
        if (event.changes.any { it.pressed }) { stop(); continue }
        // Our tip is already up for this key, so further moves must not restart the countdown or
        // move the tip.
        if (HelpTip.owner === key) continue
        // Each move replaces the pending show, so the tip appears only after the pointer rests for
        // a full second.
        showTask?.cancel()
        // Captured now: the position is local to the target and is turned into window coordinates
        // only when the delay ends.
        val at = change.position
        showTask = scope.launch {
            delay(HELP_DELAY_MS)
            val c = position[0]
            // The target may have left the layout during the delay; without this check
            // positionInWindow would be read on detached coordinates.
            if (c == null || !c.isAttached) return@launch
            val o = c.positionInWindow()
            if (!BoothKeys.blocked()) {
                HelpTip.show(key, words.value, IntOffset((o.x + at.x).toInt(), (o.y + at.y).toInt()))
            }
        }
    }
}

/** The help tip on show: its words, where (window pixels) and which control it belongs to. */
object HelpTip {
    var text by mutableStateOf<String?>(null)
        private set
    var at by mutableStateOf(IntOffset.Zero)
        private set
    var owner: Any? by mutableStateOf(null)
        private set

    fun show(key: Any?, text: String, at: IntOffset) {
        owner = key
        this.at = at
        this.text = text
    }

    /** Hides the tip only while [key] owns it. */
    fun hide(key: Any?) {
        if (owner === key) hideAll()
    }

    fun hideAll() {
        owner = null
        text = null
    }
}

/** Places a popup at [at] within its anchor, kept inside the window. */
internal class AtPointer(private val at: IntOffset) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val x = anchorBounds.left + at.x
        val y = anchorBounds.top + at.y
        return IntOffset(
            x.coerceIn(0, maxOf(0, windowSize.width - popupContentSize.width)),
            y.coerceIn(0, maxOf(0, windowSize.height - popupContentSize.height)),
        )
    }
}
