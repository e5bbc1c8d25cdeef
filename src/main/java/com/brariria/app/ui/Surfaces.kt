package com.brariria.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brariria.app.audio.ZoomWave
import com.brariria.link.Control
import com.brariria.link.DeckView
import com.brariria.link.Levels
import com.brariria.link.Role

/** The surfaces of a two-deck set, in menu order. */
val SURFACES = listOf(Role.DECK_A, Role.MIXER, Role.DECK_B, Role.PLAYLIST, Role.WAVEFORM, Role.BEAT_FX)
/**
 * This is the default for LocalSetDecks and the fallback of setDecks.
 */
val TWO_DECKS = listOf(Role.DECK_A, Role.DECK_B)

/** The decks this set has; two unless a caller provides more. */
val LocalSetDecks = compositionLocalOf { TWO_DECKS }

/** All four decks when the controls say the set uses them, otherwise two. */
fun setDecks(values: Map<Int, Float>): List<Role> = if (Control.fourDecks(values)) Role.DECKS else TWO_DECKS

/** Whether [role]'s page fills the screen on its own. */
fun fillsScreen(role: Role?): Boolean = role == Role.WAVEFORM

/**
 * The menu's surfaces, in order. A four-deck set adds deck C, the C/D mixer
 * and deck D after deck B.
 */
fun surfaces(decks: List<Role>): List<Role> = if (Role.DECK_C !in decks) SURFACES else listOf(
    Role.DECK_A, Role.MIXER, Role.DECK_B, Role.DECK_C, Role.MIXER_CD, Role.DECK_D,
    Role.PLAYLIST, Role.WAVEFORM, Role.BEAT_FX
)

/**
 * How much room this window has: TWO from 700×500 dp, THREE once both sides
 * reach 800 dp, otherwise ONE.
 */
@Composable
fun screenRoom(): Room {
    val window = LocalConfiguration.current
    // Worked numbers: 900×600 gives TWO, 1280×800 gives THREE, and 1280×700 gives TWO because the
    // shorter side is under 800. 650×900 gives ONE.
    return if (window.screenWidthDp >= 700 && window.screenHeightDp >= 500) {
        if (minOf(window.screenWidthDp, window.screenHeightDp) >= BIG_SCREEN_DP) Room.THREE else Room.TWO
    } else Room.ONE
}

/**
 * The pages to draw beside each other, in stage order: on a wide screen the
 * companion beside the surface, otherwise the surface alone.
 */
fun shownPages(surface: Role, companion: Role?, wide: Boolean): List<Role> =
    if (wide && companion != null && companion != surface) listOf(companion, surface)
    .sortedBy { PAGE_ORDER.indexOf(it) } else listOf(surface)

/** Stage left to right: the order paired pages are drawn in. */
private val PAGE_ORDER = listOf(
    Role.DECK_C, Role.DECK_A, Role.MIXER, Role.MIXER_CD, Role.DECK_B, Role.DECK_D, Role.BEAT_FX, Role.PLAYLIST
)

const val BIG_SCREEN_DP = 800

/** Whether the page being drawn is shown as one half of a pair. */
val LocalPaired = compositionLocalOf { false }

/** Picking from the menu. Returns the new (surface, companion). On a narrow
 *  screen the picked page simply replaces the surface; on a wide one picking
 *  either shown page leaves the other alone, and any other page opens beside
 *  the current surface. */
fun pickPage(surface: Role, companion: Role?, wide: Boolean, picked: Role): Pair<Role, Role?> = when {
    // On a narrow screen any companion is discarded, so a pair never survives there.
    !wide -> picked to null
    // Picking the current surface promotes the companion to surface and drops the pair. With no
    // companion the surface stays as it is.
    picked == surface -> (companion ?: surface) to null
    // Picking the companion keeps the surface and closes the pair.
    picked == companion -> surface to null
    else -> picked to surface
}

/**
 * Draws the [shown] pages for [room], keeping each page's saveable state by
 * its role so it survives moving between arrangements.
 */
@Composable
fun ColumnScope.Pages(shown: Shown, room: Room, page: @Composable (Role) -> Unit) {
    // The holder is remembered at this call site. Pages keep their state by role only while Pages
    // itself stays composed.
    val saved = rememberSaveableStateHolder()
    // Sideways, only the waveform is drawn, under a key of its own role. Nothing else on the page
    // is composed in that case.
    if (shown.sideways(room)) {
        key(Role.WAVEFORM) {
            PagesKept(saved, shown, page, Role.WAVEFORM, Modifier.weight(1f))
        }
        return
    }
    BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
        val roomHeight = maxHeight
        Column(Modifier.fillMaxSize()) {
            // The waveform panel above the pages: 40% of the room's height,
            // kept between 260 and 440 dp, sliding in and out from the top.
            val panel = shown.panel(room)
            AnimatedVisibility(
                visible = panel,
                enter = expandVertically(tween(PANEL_MS), expandFrom = Alignment.Top) +
                    slideInVertically(tween(PANEL_MS)) { -it },
                exit = shrinkVertically(tween(PANEL_MS), shrinkTowards = Alignment.Top) +
                    slideOutVertically(tween(PANEL_MS)) { -it },
            ) {
                Box(
                    Modifier.fillMaxWidth()
                        .height((roomHeight * 0.4f).coerceIn(260.dp, 440.dp))
                        .padding(bottom = 8.dp),
                ) {
                    // The panel uses the same saveable key as the sideways waveform page. Its
                    // saved state therefore carries over when the arrangement switches between the
                    // two.
                    saved.SaveableStateProvider(Role.WAVEFORM) { page(Role.WAVEFORM) }
                }
            }
            SideBySide(
                shown.pages(room),
                Modifier.weight(1f),
            ) { role, inset -> PagesKept(saved, shown, page, role, inset) }
        }
    }
}

/** Duration of the waveform panel's slide, in milliseconds. */
private const val PANEL_MS = 350

/**
 * Draws one page at full width, or two side by side: beside the playlist the
 * first page takes what the list leaves; otherwise both share the width
 * equally, centred, each at most 560 dp.
 */
@Composable
private fun SideBySide(
    pages: List<Role>,
    modifier: Modifier,
    page: @Composable (Role, Modifier) -> Unit,
) {
    // At least one page is required, because first() throws on an empty list. Only the first two
    // pages of a longer list are ever drawn.
    if (pages.size < 2) Box(modifier.fillMaxWidth(), Alignment.TopStart) {
        key(pages.first()) { page(pages.first(), Modifier.fillMaxSize()) }
    }
    else {
        val (left, right) = pages[0] to pages[1]
        val gap = 16.dp
        BoxWithConstraints(modifier.fillMaxWidth()) {
            val spread = maxWidth
            // The list-beside layout applies only when the playlist is the second page. With the
            // playlist first, both pages are split equally.
            if (right == Role.PLAYLIST) Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(gap),
            ) {
                key(left) { page(left, Modifier.weight(1f)) }
                // The playlist takes 38% of the width within 320 to 420 dp. For example, 1000 dp
                // gives 380 dp and 700 dp gives 266, raised to 320. The left page gets the rest
                // minus the gap.
                page(right, Modifier.width((spread * 0.38f).coerceIn(320.dp, 420.dp)))
            } else Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(gap, Alignment.CenterHorizontally),
            ) {
                // Worked numbers: 1000 dp gives (1000 − 16) / 2 = 492 dp each, and 1400 dp gives
                // 692, capped at 560. The spare width is split evenly around the centred pair.
                val half = ((spread - gap) / 2).coerceAtMost(560.dp)
                key(left) { page(left, Modifier.width(half)) }
                key(right) { page(right, Modifier.width(half)) }
            }
        }
    }
}

@Composable
private fun Page(role: Role, modifier: Modifier, page: @Composable (Role) -> Unit) {
    // The waveform and the playlist fill the height without an outer scroll or width cap, so any
    // scrolling has to happen inside them.
    if (fillsScreen(role) || role == Role.PLAYLIST) Column(modifier.fillMaxHeight()) { page(role) } else {
        // Other pages are capped in width, centred, and scroll when the room
        // is too short; the room's height is handed down through
        // LocalPageHeight.
        BoxWithConstraints(modifier.fillMaxWidth().fillMaxHeight()) {
            // This is the height before scrolling. Inside verticalScroll the height is unbounded,
            // so it has to be measured outside.
            val roomHeight = maxHeight
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Column(Modifier.widthIn(max = 560.dp)) {
                    CompositionLocalProvider(LocalPageHeight provides roomHeight) { page(role) }
                    // Mixers get a smaller bottom gap (8 dp against 24 dp) below their content.
                    Gap(if (role.isMixer) 8 else 24)
                }
            }
        }
    }
}

@Composable
fun SurfacePicker(shown: List<Role>, pair: Role? = null, onPair: (Role) -> Unit = {}, onPick: (Role) -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        val decks = LocalSetDecks.current
        // Chips follow surfaces(decks), so a four-deck set shows C, the C/D mixer and D after deck
        // B.
        surfaces(decks).forEach { role ->
            SurfacePickerChip(role.label, shown.contains(role), Palette.role(role)) { onPick(role) }
            // After the right deck of a pair whose partner this set has, a
            // chip that pairs the two.
            if (role.isDeck && !role.leftSide && role.partner in decks) {
                // The label names the left partner first, and the chip reads as selected while
                // that partner is the paired deck.
                SurfacePickerChip("${role.partner.letter} + ${role.letter}", pair == role.partner, Palette.mixer) { onPair(role.partner) }
            }
        }
    }
}

/**
 * @param playlist the library surface, composed by the caller.
 */
@Composable
fun Surface(
    role: Role,
    values: Map<Int, Float>,
    input: Input,
    decks: Map<Role, DeckView>,
    deckNotes: Map<Role, String?>,
    zoomWaves: Map<Role, ZoomWave>,
    levels: () -> Levels,
    playlist: @Composable () -> Unit,
) {
    when (role) {
        Role.PLAYLIST -> playlist()
        // Keying on the paired flag throws away the deck's composition when it moves between
        // paired and alone. PairedDecks and DeckSurface never share remembered state.
        Role.DECK_A, Role.DECK_B, Role.DECK_C, Role.DECK_D -> key(role, LocalPaired.current) {
            if (LocalPaired.current) PairedDecks(role, values, input, decks, deckNotes, zoomWaves) else {
                // The lambda reads the latest decks rather than the ones of the
                // composition that created it.
                val live by rememberUpdatedState(decks)
                // The lambda is remembered once, so DeckSurface always gets the same instance and
                // is not recomposed just because a new lambda was built. It still sees fresh decks
                // through live.
                val other = remember { { r: Role -> live[r] } }
                // A null partner means no phase comparison. The playing flag is then always false.
                val partner = phaseAgainst(role, decks, values)
                DeckSurface(role, values, input, decks[role], deckNotes[role], zoomWaves[role], partner, partner != null && decks[partner]?.playhead?.playing == true, other)
            }
        }
        Role.MIXER, Role.MIXER_CD -> key(role) { MixerSurface(role.mixerDecks, values, input, decks, levels) }
        Role.WAVEFORM -> WaveformSurface(values, input, decks, deckNotes, zoomWaves)
        Role.BEAT_FX -> BeatFxSurface(values, input)
    }
}

/** A page whose saveable state is kept by its role, drawn with [LocalPaired]
 *  telling it whether it is shown as part of a pair. */
@Composable
private fun PagesKept(
    saved: SaveableStateHolder,
    shown: Shown,
    page: @Composable (Role) -> Unit,
    role: Role,
    modifier: Modifier,
) {
    saved.SaveableStateProvider(role) {
        androidx.compose.runtime.CompositionLocalProvider(
            LocalPaired provides shown.paired(role),
        ) { Page(role, modifier, page) }
    }
}

/** One chip of the surface picker, filled with [color] while selected. */
@Composable
private fun SurfacePickerChip(label: String, selected: Boolean, color: Color, onClick: () -> Unit) =
    FilterChip(
        selected, onClick,
        label = { Text(label, fontSize = 13.sp) },
        colors = FilterChipDefaults.filterChipColors(
            labelColor = Palette.text2,
            selectedContainerColor = color,
            selectedLabelColor = Palette.onAccent,
        ),
    )

/** How much room a window has for pages: one, two side by side, or two with the waveform panel above. */
enum class Room { ONE, TWO, THREE }

/**
 * What a screen shows: its [surface], a [companion] page beside it where there is room, the left
 * deck of a [pair] drawn together on one page, and whether the waveform panel is asked for ([wave]).
 */
data class Shown(val surface: Role, val companion: Role? = null, val pair: Role? = null, val wave: Boolean = false) {
    /** The role this device holds in the set. */
    fun role(room: Room): Role = surface

    fun pages(room: Room): List<Role> = shownPages(surface, companion, room != Room.ONE)

    /** A waveform alone in the smallest room is turned sideways. */
    fun sideways(room: Room): Boolean = room == Room.ONE && surface == Role.WAVEFORM

    /** The waveform panel stands above the pages once the room has space for it. */
    fun panel(room: Room): Boolean = wave && room == Room.THREE && Role.WAVEFORM !in pages(room)

    fun paired(role: Role): Boolean = pair != null && (role == pair || role == pair.partner)

    /** The chips lit in the surface picker. */
    fun lit(room: Room): List<Role> = pages(room) + if (panel(room)) listOf(Role.WAVEFORM) else emptyList()

    fun litPair(room: Room): Role? = pair

    /** Picking a page from the menu; the waveform toggles its panel where there is room for one. */
    fun pick(room: Room, picked: Role): Shown =
        if (picked == Role.WAVEFORM && room == Room.THREE && !fillsScreen(surface)) copy(wave = !wave)
        else pickPage(surface, companion, room != Room.ONE, picked).let { (s, c) ->
            Shown(s, c, pair?.takeIf { it == s || it.partner == s || it == c || it.partner == c }, wave)
        }

    /** Picking the "A + B" chip: the two decks on one page, or back to one deck when they already are. */
    fun pickPair(room: Room, left: Role): Shown =
        if (pair == left) copy(pair = null)
        else Shown(left, companion?.takeIf { room != Room.ONE && it != left && it != left.partner }, left, wave)

    /** Moves off the roles a set of [setDecks] has no more: decks C and D and their mixer. */
    fun fitTo(setDecks: List<Role>): Shown {
        fun fit(r: Role?): Role? = if (r == null || Role.DECK_C in setDecks) r else when (r) {
            Role.DECK_C -> Role.DECK_A
            Role.DECK_D -> Role.DECK_B
            Role.MIXER_CD -> Role.MIXER
            else -> r
        }
        val s = fit(surface)!!
        return Shown(s, fit(companion)?.takeIf { it != s }, fit(pair), wave)
    }

    companion object {
        /** Keeps a shown state, or none, across recreation. */
        @JvmField
        val Saver: Saver<Shown?, Any> = Saver(
            save = { s -> s?.let { listOf(it.surface.name, it.companion?.name, it.pair?.name, it.wave) } },
            restore = { v ->
                (v as List<*>).let {
                    Shown(Role.valueOf(it[0] as String), (it[1] as String?)?.let(Role::valueOf),
                        (it[2] as String?)?.let(Role::valueOf), it[3] as Boolean)
                }
            },
        )
        val saver get() = Saver
    }
}
