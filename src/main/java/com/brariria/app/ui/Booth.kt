package com.brariria.app.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.brariria.app.AppState
import com.brariria.app.session.PhoneSettings
import com.brariria.link.Role
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import kotlin.math.max
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.derivedStateOf
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.foundation.Canvas
import androidx.compose.ui.draw.shadow
import com.brariria.link.Levels
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

var deskBooth = false
private val PHONE_BOOTH_WIDTH = 1280.dp
var leaveBooth: () -> Unit = { AppState.leave() }
/**
 * Reads outside a provider give false. Because it is static, providing a new value recomposes the
 * whole subtree.
 */
val LocalBooth = staticCompositionLocalOf { false }
private val PANEL_ORDER =
    listOf(
        Role.DECK_C, Role.DECK_A,
        Role.MIXER, Role.MIXER_CD,
        Role.DECK_B, Role.DECK_D,
        Role.BEAT_FX,
    )

// Booth layout sizes
private val DECK_MAX = 520.dp
private val DECK_LEAST = 250.dp
private val MIXER_WIDTH = 340.dp
private val FX_WIDTH = 380.dp
private val WAVE_LEAST = 240.dp
private val WAVE_MOST = 340.dp
private val GAP = 14.dp
private val STRIP_ROW = 52.dp
private val STRIPS_SIDE_BY_SIDE = 1460.dp

// True in the desktop booth or when the phone's desktop mode setting is on.
@Composable
fun inBooth(): Boolean {
    // Collected as state so that turning the setting on or off recomposes callers.
    val desktop by PhoneSettings.desktopMode.collectAsState()
    return deskBooth || desktop
}

/**
 * One window for the booth.
 *
 *  - In the desktop booth the content is drawn as it is.
 *  - Otherwise the booth fills the screen; on small screens (shorter side
 *    under 600dp) it is turned sideways.
 */
@Composable
fun BoothWindow(content: @Composable () -> Unit) {
    // The desktop booth draws content unwrapped. The early return keeps it from also being drawn
    // in the box below.
    if (deskBooth) {
        content()
        return
    }
    val cfg = LocalConfiguration.current
    // The shorter side is used, so a phone held in landscape still counts as small. Exactly 600dp
    // does not count as small.
    val phone = minOf(cfg.screenWidthDp, cfg.screenHeightDp) < 600
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .then(if (phone) sideways(true) else Modifier)
    ) {
        boothWindowContent(content)
    }
}

@Composable
fun Booth(
    toolbar: @Composable RowScope.() -> Unit,
    notices: @Composable () -> Unit,
    playlist: @Composable () -> Unit,
    strip: @Composable (Role) -> Unit,
    keys: KeyTarget,
    paused: Boolean,
    onPause: (Boolean) -> Unit,
    recording: Boolean,
    onRecord: (Boolean) -> Unit,
    page: @Composable (Role) -> Unit,
) {
    val shown = BoothShown.shown
    // Held at this level so it outlives recompositions of the strip content.
    val saved = rememberSaveableStateHolder()
    // Origin of this content, updated on each layout pass.
    val origin = remember { mutableStateOf(Offset.Zero) }
    val focus = LocalFocusManager.current
    // Restarts whenever the key target changes.
    DisposableEffect(keys) { boothKeysEffect(keys, focus) }
    Box(Modifier.fillMaxSize()
        .onGloballyPositioned { coordinates -> origin.value = coordinates.positionInRoot() }
        .pointerInput(Unit, remember(focus) {
            PointerInputEventHandler { awaitPointerEventScope { clearFocusOutside(focus, origin) } }
        })
    ) {
        Column(Modifier.fillMaxSize()) {
            BoothToolbar(
                paused = paused, onPause = onPause,
                recording = recording, onRecord = onRecord, items = toolbar,
            )
            // Weight 1 gives the strip all the height left after the toolbar.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                boothLayout(shown, strip, saved, page, notices, playlist)
            }
        }
        // Drawn after the column so it sits above the toolbar and strip; reading the origin here
        // recomposes it whenever the layout moves.
        LoadDragLayer(origin.value)
        HelpTipLayer()
    }
}

/**
 * Stacks an optional wave (first child, when [wave] is set) above the panels.
 * The wave takes the height the panels leave free up to [least], kept between
 * WAVE_LEAST and WAVE_MOST; the column is never shorter than [least].
 */
@Composable
private fun BoothColumn(
    least: Dp,
    wave: Boolean,
    content: @Composable () -> Unit,
) {
    val policy = remember(least, wave) {
        MeasurePolicy { measurables, constraints ->
            val width = constraints.maxWidth
            val gap = GAP.roundToPx()
            // When wave is set, the first child is the wave and the second holds the panels.
            val waveM = if (wave) measurables.first() else null
            val panelM = measurables.getOrNull(if (wave) 1 else 0)
            // Panels get only a width cap and no height cap, so their natural height decides how
            // much room the wave gets.
            val panels = panelM?.measure(Constraints(maxWidth = width))
            // A negative least is treated as zero.
            val leastPx = max(0, least.roundToPx())
            // Example: least 400px, panels 300px, gap 8px gives 92px, then clamped to
            // WAVE_LEAST..WAVE_MOST. With no panels the wave fills least, but never less than
            // WAVE_LEAST.
            val waveH = when {
                waveM == null -> 0
                panels == null -> max(leastPx, WAVE_LEAST.roundToPx())
                else -> (leastPx - panels.height - gap)
                    .coerceIn(WAVE_LEAST.roundToPx(), WAVE_MOST.roundToPx())
            }
            val waveP = waveM?.measure(Constraints.fixed(width, waveH))
            // The gap counts only when both wave and panels are placed.
            val used = waveH + (panels?.height ?: 0) + if (waveP != null && panels != null) gap else 0
            layout(width, max(leastPx, used)) {
                waveP?.place(0, 0)
                panels?.place(0, if (waveP != null) waveH + gap else 0)
            }
        }
    }
    Layout(content = content, measurePolicy = policy)
}

/**
 * Lays out one panel per role in equal-width slots, separated by GAP.
 */
@Composable
private fun PanelRow(roles: List<Role>, page: @Composable (Role) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxWidth()) { panelRowContent(roles, page) }
}

// Deck layer selector: one switch for the two base decks, one for decks C and D.
@Composable
private fun LayerSwitch() {
    // The Boolean is the value stored in BoothShown.cdLayer. Each deck list is read at [0] and
    // [1], so it must hold at least two roles.
    val pairs = listOf(false to TWO_DECKS, true to listOf(Role.DECK_C, Role.DECK_D))
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Palette.surface2)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // cdLayer is a Boolean, so exactly one of the two segments is on at any time. Tapping a
        // segment only sets cdLayer to its value.
        pairs.forEach { (cd, pair) ->
            val on = BoothShown.cdLayer == cd
            Row(
                modifier = Modifier
                    .height(46.dp)
                    .width(72.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .background(if (on) Palette.surface3 else androidx.compose.ui.graphics.Color.Transparent)
                    .selectable(selected = on) { BoothShown.cdLayer = cd }
                    // Announce the pair of decks as one switch.
                    .semantics { contentDescription = pair.joinToString(" · ") { it.letter } },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Unselected segments keep each deck's role colour but dim it to 55% alpha.
                val alpha = if (on) 1f else 0.55f
                Text(
                    pair[0].letter,
                    color = Palette.role(pair[0]).copy(alpha = alpha),
                    fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                )
                // Same separator as the contentDescription, so what is shown matches what is
                // announced.
                Text(" · ", color = Palette.text3, fontSize = 15.sp, fontFamily = FontFamily.Monospace)
                Text(
                    pair[1].letter,
                    color = Palette.role(pair[1]).copy(alpha = alpha),
                    fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}

/**
 * The toolbar above the board: the surface chips, a restart button once an
 * update is ready, the layout switch, the pause and record controls and the
 * caller's items, with a thin divider underneath.
 */
@Suppress("LongMethod")
@Composable
private fun BoothToolbar(
    paused: Boolean,
    onPause: (Boolean) -> Unit,
    recording: Boolean,
    onRecord: (Boolean) -> Unit,
    items: @Composable RowScope.() -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Palette.surface1),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The scroll state is hoisted out of the inner Row so the fade reads canScrollForward
            // from the same state that horizontalScroll moves.
            val chips = rememberScrollState()
            Row(
                // The chips scroll instead of squeezing; the end fades while
                // there is more to scroll.
                Modifier
                    .weight(1f)
                    .fadeEnd(chips.canScrollForward)
                    .horizontalScroll(chips),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One chip per surface of the two-deck set.
                for (base in surfaces(TWO_DECKS)) {
                    // The chip names the role on the set's current layer; whether
                    // it is lit comes from the base surface.
                    val role = BoothShown.onLayer(base, LocalSetDecks.current)
                    val on = BoothShown.isOn(base)
                    // Toggling goes by the base surface, not the shown role, so a chip keeps
                    // toggling the same surface whatever layer the set is on.
                    RoleChip(role, on) { BoothShown.toggle(base) }
                }
            }
            // Offered only once an update is ready.
            val updateReady by remember { derivedStateOf { BoothUpdate.isReady() } }
            if (updateReady) {
                ToolButton(
                    BoothUpdate.restart,
                    "A new version is ready. Restarting leaves the set.",
                    restartLabelLambda,
                )
            }
            // The layout picker is always shown.
            LayoutSwitch()
            // Pause and record show in practice, or while they are active.
            if (BoothShown.practice || paused) PauseButton(paused, onPause)
            // Without the active check, leaving practice mid-take would hide the button that turns
            // recording off.
            if (BoothShown.practice || recording) RecordButton(recording, onRecord)
            // The chips row takes all width the fixed controls leave, so the caller's items always
            // sit at the far end.
            items()
        }
        // The divider adds to the 52dp row, so the toolbar is 53dp tall in all.
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Palette.surface3),
        )
    }
}

@Composable
private fun RoleChip(role: Role, on: Boolean, onClick: () -> Unit) {
    val color = Palette.role(role)
    // RoundedCornerShape(50) means 50 percent corners, so the 28dp-high chip renders as a pill
    // whatever its width.
    val shape = RoundedCornerShape(50)
    // Clip comes before background and selectable so the fill and the press ripple stay inside the
    // pill; padding comes last so the whole chip, padding included, takes the tap.
    Box(
        Modifier
            .height(28.dp).clip(shape)
            .background(if (on) color else Palette.surface2)
            .border(1.dp, if (on) color else Palette.line, shape)
            .selectable(selected = on, onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // Unselected text is muted.
        Text(role.label, color = if (on) Palette.onAccent else Palette.text2,
            fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = Sora)
    }
}

@Composable
fun ToolButton(
    onClick: () -> Unit,
    help: String? = null,
    content: @Composable RowScope.() -> Unit
) {
    val shape = RoundedCornerShape(7.dp)
    // Same order as the chip: clip before background and clickable, padding last.
    Row(
        Modifier
            .help(help)
            .height(30.dp).clip(shape)
            .background(Palette.surface2)
            .border(1.dp, Palette.line, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

@Composable
fun ToolText(text: String, color: Color = Palette.text) = Text(
    text, color = color, fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = Sora
)

// a pill-shaped single-line label with an optional colored dot in front
@Composable
fun ToolChip(text: String, dot: Color? = null, color: Color = Palette.text, help: String? = null) {
    // Clip comes before background so the fill takes the pill shape, and padding comes after so
    // the fill covers it. RoundedCornerShape(50) is 50 percent, a 14dp radius at this 28dp height.
    Row(Modifier.help(help).height(28.dp).clip(RoundedCornerShape(50)).background(Palette.surface2).padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
        if (dot != null) Box(Modifier.size(7.dp).clip(CircleShape).background(dot))
        Text(text, color = color, fontSize = 12.sp, fontFamily = Sora, maxLines = 1)
    }
}

// a toolbar button that toggles a focusable popup shown below it; the popup closes on dismiss
@Composable
fun ToolPopover(open: Boolean, onOpen: (Boolean) -> Unit, width: Dp = 400.dp, help: String? = null, label: @Composable RowScope.() -> Unit, content: @Composable () -> Unit) {
    Box { ToolButton({ onOpen(!open) }, help = help, label)
        if (open) {
            // Being focusable lets the popup take key input and call onDismissRequest on back
            // press or an outside tap.
            Popup(popupPositionProvider = Below, onDismissRequest = { onOpen(false) }, properties = PopupProperties(focusable = true)) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                    // The top padding sits outside the clip, leaving a 6dp transparent gap.
                    // RoundedCornerShape(12) is a percentage, not dp.
                    Box(Modifier.padding(top = 6.dp)) { ToolPopoverBody(width, content) }
                }
            }
        }
    }
}

@Composable
fun BoothNotice(content: @Composable () -> Unit) {
    // Order of modifiers matters. The bottom padding is applied first, so it stays outside the
    // card as spacing and the shadow is drawn inside that gap. The shadow comes before the clip,
    // so it is not cut off by the rounded shape.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .shadow(12.dp, RoundedCornerShape(10.dp))
            .clip(RoundedCornerShape(10.dp))
            .background(Palette.surface1)
            .padding(horizontal = 12.dp)
            .padding(top = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/** Compact master level bar labelled MAIN. */
@Composable
fun MasterMeter(levels: () -> Levels) {
    // The levels lambda is handed on unread, paired with the DECK_A and DECK_B roles.
    val meters = rememberMeters(levels, Role.DECK_A to Role.DECK_B)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("MAIN", color = Palette.text3, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, fontFamily = Sora, letterSpacing = 0.8.sp)
        Canvas(Modifier.size(width = 120.dp, height = 13.dp)) { drawMasterMeter(meters) }
    }
}

// Perform / Practice switch, drawn as a row of selectable segments.
@Composable
private fun LayoutSwitch() = Row(
    Modifier.height(30.dp).clip(RoundedCornerShape(8.dp))
        .background(Palette.surface2).padding(3.dp),
    horizontalArrangement = Arrangement.spacedBy(2.dp),
) {
    // Each pair maps a label to the value of BoothShown.practice it selects, so Perform means
    // practice is false; list order sets left-to-right order.
    for ((label, value) in listOf("Perform" to false, "Practice" to true)) {
        // The two values differ, so exactly one segment is on at any time.
        val on = BoothShown.practice == value
        // Tapping the segment that is already on assigns the same value again.
        Box(
            Modifier.fillMaxHeight().clip(RoundedCornerShape(6.dp))
                .background(if (on) Palette.surface3 else Palette.surface2)
                .selectable(on) { BoothShown.practice = value }
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(label, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                color = if (on) Palette.text else Palette.text3, fontFamily = Sora)
        }
    }
}

@Composable
private fun RecordButton(recording: Boolean, onRecord: (Boolean) -> Unit) {
    val shape = RoundedCornerShape(7.dp)
    // The button holds no state; a tap reports the negated value and the caller decides.
    Row(
        modifier = Modifier
            .height(30.dp)
            .clip(shape)
            .background(if (recording) Palette.clip else Palette.surface2)
            .border(1.dp, if (recording) Palette.clip else Palette.line, shape)
            .selectable(selected = recording) { onRecord(!recording) }
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (recording) {
            Box(
                Modifier
                    .size(9.dp)
                    .background(Palette.text, RoundedCornerShape(1.5.dp))
            )
        } else {
            Box(Modifier.size(10.dp).clip(CircleShape).background(Palette.clip))
        }
        Text(text = if (recording) "Stop" else "Record", color = Palette.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = Sora)
    }
}

// Dissolve content over the last ~32dp
private fun Modifier.fadeEnd(on: Boolean): Modifier = if (!on) this
else this
    .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
    .drawWithContent {
        // Content is drawn first so the DstIn rect masks it; the offscreen layer keeps the mask to
        // this content, not what lies beneath.
        drawFadeEnd()
    }

// Shrinks the density so a layout sized for PHONE_BOOTH_WIDTH fits a narrower window
@Composable
private fun BoxWithConstraintsScope.boothWindowContent(content: @Composable () -> Unit) {
    val density = LocalDensity.current
    // At most 1, so wider windows keep normal density. For a 300dp window: 300 / 340 ≈ 0.88, and a
    // density of 3.0 becomes about 2.65.
    val scale = (maxWidth / PHONE_BOOTH_WIDTH).coerceAtMost(1f)
    // fontScale is left unchanged, and sp sizes also depend on density, so text shrinks with the
    // layout.
    CompositionLocalProvider(LocalDensity provides Density(density.density * scale, density.fontScale)) { content() }
}

private fun DisposableEffectScope.boothKeysEffect(keys: KeyTarget, focusManager: FocusManager): DisposableEffectResult {
    // There is one shared target; whichever effect ran last owns the keys.
    BoothKeys.target = keys
    BoothKeys.unfocus = { focusManager.clearFocus() }
    return BoothKeysRelease(keys)
}

// One per-deck strip: a rounded, padded card keyed by its deck that also acts as a load target
// for that deck.
@Composable
private fun DeckStripCell(
    deck: Role,
    mod: Modifier,
    strip: @Composable (Role) -> Unit,
) {
    // Keying by deck keeps each strip's composition state with its deck when the strips are
    // reordered.
    key(deck) {
        Box(
            mod.then(loadTarget(deck, 2))
                .clip(RoundedCornerShape(10.dp))
                .background(Palette.surface1)
                .padding(horizontal = 10.dp, vertical = 8.dp)
        ) {
            strip(deck)
        }
    }
}

// The waveform, if shown, above a row of the other shown panels, each mapped onto its layer
// for the given decks. Each panel keeps its saved state keyed by its role.
@Composable
private fun ShownPanels(
    shown: Set<Role>,
    setDecks: List<Role>?,
    saved: SaveableStateHolder,
    page: @Composable (Role) -> Unit,
) {
    if (Role.WAVEFORM in shown) {
        Box {
            saved.SaveableStateProvider(Role.WAVEFORM) { page(Role.WAVEFORM) }
        }
    }
    // Filtering runs on the unmapped roles, so a role in FOUR_DECK_ROLES is dropped even if
    // onLayer would map it to another role.
    val panels = PANEL_ORDER
        .filter { it in shown && it !in BoothShown.FOUR_DECK_ROLES }
        .map { BoothShown.onLayer(it, setDecks) }
    // No row is composed when every shown role is filtered out.
    if (panels.isNotEmpty()) {
        // Saved state is keyed by the role onLayer returned, not by the role listed in
        // PANEL_ORDER.
        PanelRow(panels) { role -> saved.SaveableStateProvider(role) { page(role) } }
    }
}

@Composable
internal fun BoothScrollContent(
    scroll: ScrollState,
    across: Dp,
    room: Dp,
    shown: Set<Role>,
    strip: @Composable (Role) -> Unit,
    saved: SaveableStateHolder,
    page: @Composable (Role) -> Unit,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(scroll).padding(16.dp),
    ) {
        val setDecks = LocalSetDecks.current
        val layer = BoothShown.layer(setDecks)
        // The same flag picks the layout and the height sum below, so the two always agree.
        val stacked = across < STRIPS_SIDE_BY_SIDE
        if (layer != null) {
            // With a set layer loaded, the decks outside the layer fill the
            // strip row; on a narrow window they stack.
            Row(
                Modifier.fillMaxWidth().padding(bottom = GAP),
                horizontalArrangement = Arrangement.spacedBy(GAP),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LayerSwitch()
                val stripFor: @Composable (Role, Modifier) -> Unit = { deck, modifier ->
                    DeckStripCell(deck, modifier, strip)
                }
                if (stacked) {
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(GAP / 2),
                    ) {
                        for (deck in Role.DECKS - layer) {
                            stripFor(deck, Modifier.fillMaxWidth())
                        }
                    }
                } else {
                    for (deck in Role.DECKS - layer) {
                        // Equal weights split the row width evenly among the strips.
                        stripFor(deck, Modifier.weight(1f))
                    }
                }
            }
        }
        // Height the strip row takes above the waveform column.
        val strips =
            when {
                // No layer means no strip row is drawn, so it takes no height.
                layer == null -> 0.dp
                // Sized for two stacked strips GAP / 2 apart plus the row's bottom padding of GAP;
                // this must follow the spacing used in the row above.
                stacked -> STRIP_ROW * 2 + GAP / 2 + GAP
                else -> STRIP_ROW + GAP
            }
        // 32.dp is the 16.dp padding above and below, so the column gets what is left of room
        // after padding and the strip row.
        BoothColumn(room - 32.dp - strips, Role.WAVEFORM in shown) {
            ShownPanels(shown, setDecks, saved, page)
        }
    }
}

/** Side drawer holding the playlist, with a 1dp divider on its leading edge. */
@Composable
private fun AnimatedVisibilityScope.boothDrawer(wide: Boolean, saved: SaveableStateHolder, playlist: @Composable () -> Unit) {
    Row(modifier = Modifier.fillMaxHeight()) {
        // First child of the Row, which puts the divider on the leading edge.
        Box(modifier = Modifier.width(1.dp).fillMaxHeight().background(Palette.surface3))
        // Background precedes padding, so surface1 fills the full 440 or 400dp, including the 16dp
        // inset; with the divider the drawer takes 441 or 401dp.
        Column(
            modifier = Modifier.width(if (wide) DRAWER_WIDTH else DRAWER_NARROW).fillMaxHeight().background(Palette.surface1).padding(16.dp)
        ) {
            // Keeps the playlist's saved UI state while the drawer is hidden
            saved.SaveableStateProvider(Role.PLAYLIST) { playlist() }
        }
    }
}

/**
 * Chosen when wide is true, otherwise DRAWER_NARROW.
 */
private val DRAWER_WIDTH = 440.dp
private val DRAWER_NARROW = 400.dp

@Composable private fun BoxWithConstraintsScope.boothLayout(
    shown: Set<Role>, strip: @Composable (Role) -> Unit, saved: SaveableStateHolder,
    page: @Composable (Role) -> Unit, notices: @Composable () -> Unit,
    playlist: @Composable () -> Unit
) {
    // Measured on the whole row, not the booth's share, so opening the library does not change it.
    val wide = maxWidth >= 1400.dp
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, Alignment.Top) {
        // Row measures the unweighted library panel first, so weight(1f) leaves the booth whatever
        // width remains, and the full row when the panel is hidden.
        BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
            BoothStage(shown = shown, strip = strip, saved = saved,
                page = page, notices = notices)
        }
        val libOpen = BoothShown.libraryOpen
        // The library panel slides and fades in beside the booth while it is open.
        val enter = slideInHorizontally { w -> offsetIn(w) } + fadeIn()
        val exit = slideOutHorizontally { w -> offsetOut(w) } + fadeOut()
        // On close, the panel keeps its place in the row until the exit animation ends.
        AnimatedVisibility(visible = libOpen, enter = enter, exit = exit) {
            boothDrawer(wide = wide, saved = saved, playlist = playlist)
        }
    }
}

/**
 * A row of panels, each in its own rounded surface card. The row is at least
 * as wide as the available space, centres its panels and scrolls
 * horizontally when they don't fit. Decks share the width left over by the
 * other panels, clamped between DECK_LEAST and DECK_MAX.
 */
@Composable
private fun BoxWithConstraintsScope.panelRowContent(
    roles: List<Role>,
    page: @Composable (Role) -> Unit,
) {
    val nonDeck = nonDeckWidth(roles).dp
    val deckCount = roles.count { it.isDeck }
    // With no decks this is never used; the branch avoids dividing by zero.
    val deckWidth = if (deckCount == 0) {
        0.dp
    } else {
        // Every panel is separated by one gap, so n panels use n-1 gaps. For example, 900dp free
        // over 2 decks gives 450dp each before clamping. If the free width is negative, decks get
        // DECK_LEAST and the row scrolls.
        val free = maxWidth - nonDeck -
                GAP * (roles.size - 1)
        (free / deckCount).coerceIn(DECK_LEAST, DECK_MAX)
    }
    Row(
        modifier = Modifier
            .horizontalScroll(rememberScrollState())
            .widthIn(min = maxWidth),
        horizontalArrangement = Arrangement.spacedBy(GAP, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
    ) {
        roles.forEach { role ->
            key(role) {
                // This must map roles to widths the same way nonDeckWidth does, or the deck share
                // is miscalculated.
                val width = if (role.isDeck) deckWidth else when (role) {
                    Role.BEAT_FX -> FX_WIDTH
                    else -> MIXER_WIDTH
                }
                Column(
                    modifier = Modifier
                        .width(width)
                        // Every deck is a load zone.
                        .then(if (role.isDeck) loadTarget(role, 1) else Modifier)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Palette.surface1)
                        .padding(16.dp),
                ) { page(role) }
            }
        }
    }
}

/** The total width of the non-deck panels. */
private fun nonDeckWidth(roles: List<Role>): Double =
    roles.filterNot { it.isDeck }.sumOf { (if (it == Role.BEAT_FX) FX_WIDTH else MIXER_WIDTH).value.toDouble() }

/** The layer switch's spoken description: the two panes it shows. */
private fun SemanticsPropertyReceiver.layerSwitchDescription(pair: List<Role>) {
    // The pair needs at least two roles, and any beyond the second are ignored.
    contentDescription = "Show ${pair[0].letter} and ${pair[1].letter}"
}

@Composable private fun ToolPopoverBody(width: Dp, content: @Composable () -> Unit) {
    // Shadow precedes clip so the clip doesn't cut it off; padding comes last so it only insets
    // the content.
    Column(Modifier.width(width).heightIn(max = 480.dp)
        .shadow(12.dp, RoundedCornerShape(12.dp)).clip(RoundedCornerShape(12.dp))
        .background(Palette.surface1).border(1.dp, Palette.line, RoundedCornerShape(12.dp))
        .padding(top = 16.dp)) { content() }
}

private fun DrawScope.drawMasterMeter(m: Meters) {
    // Reading the frame ties this drawing to meter updates.
    m.frame
    val w = size.width; val meterH = 5.dp.toPx(); val gap = 1.5.dp.toPx()
    drawMeter(m.needles[2], Palette.mixer, Offset.Zero, Size(w, meterH), false, gap)
    // Needle 3 sits flush with the bottom edge, mirroring needle 2 at the top.
    drawMeter(m.needles[3], Palette.mixer, Offset(0f, size.height - meterH), Size(w, meterH), false, gap)
}

internal fun DrawScope.drawPauseIcon(paused: Boolean, ink: Color) {
    val w = size.width; val h = size.height
    if (paused) {
        val tri = Path().apply { moveTo(w * 0.1f, 0f); lineTo(w, h / 2f); lineTo(w * 0.1f, h); close() }
        drawPath(tri, ink)
    } else {
        // Bars span 0.1–0.4 and 0.6–0.9 of the width, leaving a 0.2 gap.
        drawRect(ink, topLeft = Offset(w * 0.1f, 0f), size = Size(w * 0.3f, h))
        drawRect(ink, topLeft = Offset(w * 0.6f, 0f), size = Size(w * 0.3f, h))
    }
}

private fun ContentDrawScope.drawFadeEnd() {
    drawContent(); val fade = 32.dp.toPx()
    // DstIn keeps what drawContent drew, scaled by the gradient's alpha: opaque until 32dp from
    // the right edge, fading to transparent there. Content must be drawn first or there is nothing
    // to mask.
    drawRect(Brush.horizontalGradient(listOf(Color.Black, Color.Transparent), size.width - fade, size.width), blendMode = BlendMode.DstIn)
}

class BoothKeysRelease(private val keys: KeyTarget) : DisposableEffectResult {
    override fun dispose() {
        BoothKeys.releaseAll()
        // Clears the target only if it is still this one, so a newer target set meanwhile is kept.
        if (BoothKeys.target == keys) BoothKeys.target = null
    }
}

// Drops text focus when a press lands outside the focused field
suspend fun AwaitPointerEventScope.clearFocusOutside(focus: FocusManager, origin: MutableState<Offset>) {
    while (true) {
        val e = awaitPointerEvent(PointerEventPass.Initial)
        if (e.type == PointerEventType.Press && BoothKeys.typing) {
            // Pointer positions are local, so origin is added to compare them against the field
            // bounds.
            val at = (e.changes.firstOrNull()?.position ?: continue) + origin.value
            // A missing field bounds counts as outside, so focus is cleared.
            if (BoothKeys.field?.contains(at) != true) focus.clearFocus()
        }
    }
}

/** What the booth shows: its surface panels, the deck layer in view and the layout. */
object BoothShown {
    /** Deck C, the C/D mixer and deck D: shown through the layer, never by themselves. */
    val FOUR_DECK_ROLES = setOf(Role.DECK_C, Role.MIXER_CD, Role.DECK_D)
    private val FRESH = SURFACES.toSet()
    var shown by mutableStateOf(FRESH)
    var cdLayer by mutableStateOf(false)
    var practice by mutableStateOf(false)
    val libraryOpen get() = Role.PLAYLIST in shown

    fun isOn(role: Role) = role in shown

    fun toggle(role: Role) {
        shown = if (role in shown) shown - role else shown + role
    }

    /** The role [role] stands for on the layer in view: A, B and the mixer turn to C, D and the C/D mixer. */
    fun onLayer(role: Role, setDecks: List<Role>?): Role =
        if (!cdLayer || setDecks == null || Role.DECK_C !in setDecks) role else when (role) {
            Role.DECK_A -> Role.DECK_C
            Role.DECK_B -> Role.DECK_D
            Role.MIXER -> Role.MIXER_CD
            else -> role
        }

    /** The deck pair in view, or null while the set has two decks. */
    fun layer(setDecks: List<Role>): List<Role>? =
        if (setDecks.size <= 2) null else if (cdLayer) listOf(Role.DECK_C, Role.DECK_D) else TWO_DECKS

    /** The surface this device holds in the set: the mixer while it is shown, else the first shown. */
    fun surface(setDecks: List<Role>): Role =
        onLayer(if (isOn(Role.MIXER)) Role.MIXER else SURFACES.firstOrNull(::isOn) ?: Role.MIXER, setDecks)

    fun startFresh() {
        shown = FRESH
        cdLayer = false
    }

    /** Back to the A·B layer once the set no longer has decks C and D. */
    fun fitTo(setDecks: List<Role>) {
        if (Role.DECK_C !in setDecks) cdLayer = false
    }
}

/** The restart into a downloaded update; the app sets both at start. */
object BoothUpdate {
    var ready: () -> Boolean = { false }
    var restart: () -> Unit = {}
    fun isReady() = ready()
}

/** Places a popup just under its anchor, centred on it and kept inside the window. */
internal object Below : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val x = anchorBounds.left + (anchorBounds.width - popupContentSize.width) / 2
        return IntOffset(x.coerceIn(0, maxOf(0, windowSize.width - popupContentSize.width)), anchorBounds.bottom)
    }
}

/** A quarter turn of the content, laid out in the swapped constraints; no change when not [on]. */
fun sideways(on: Boolean): Modifier = if (!on) Modifier else Modifier
    .layout { measurable, constraints ->
        val p = measurable.measure(
            Constraints(constraints.minHeight, constraints.maxHeight, constraints.minWidth, constraints.maxWidth)
        )
        layout(p.height, p.width) { p.place((p.height - p.width) / 2, (p.width - p.height) / 2) }
    }
    .rotate(90f)
