package com.brariria.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brariria.app.library.StemKinds
import com.brariria.link.Control
import com.brariria.link.DeckView
import com.brariria.link.Levels
import com.brariria.link.Role

/**
 * Defaults to Unspecified so the mixer falls back to its own content height when no page height is
 * provided.
 */
val LocalPageHeight: ProvidableCompositionLocal<Dp> = compositionLocalOf { Dp.Unspecified }

private const val KNOB_MIN = 30
private const val STRIP_MIN = 370

private val PICKER_ORDER = listOf(7, 8, 11, 5, 6, 10, 4, 0, 2, 3, 1, 9)

@Composable
fun PhoneMixer(
    channels: Pair<Role, Role>,
    values: Map<Int, Float>,
    input: Input,
    decks: Map<Role, DeckView>,
    levels: () -> Levels,
) {
    val drag = remember { StemDrag() }
    val hold = remember { StemHold() }
    var stemFaders by rememberSaveable { mutableStateOf(false) }
    var picking by remember { mutableStateOf<Role?>(null) }
    val kinds = StemKinds.get(LocalContext.current)
    val items = channels.toList().map { stemItems(it, values, kinds).size }
    // Stems sit two per grid row, rounded up, sized by the busier deck so both grids reserve the
    // same height; items of 5 and 4 give 3 rows.
    val gridRows = items.maxOf { (it + 1) / 2 }
    val faderRows = items.max()
    var origin by remember { mutableStateOf(Offset.Zero) }
    val meters = rememberMeters(levels, channels)
    val setDecks = LocalSetDecks.current
    val assign = setDecks.size > 2
    val page = LocalPageHeight.current
    // Each term matches a piece laid out below: 24 is the 20dp title plus Gap(4), 8 is the gap
    // before the strip, and 66 is Gap(10) plus the 56dp bottom row. With 3 grid rows, faders
    // hidden and no assign switch, this is 24 + 150 + 8 + 370 + 66 = 618dp.
    val content = (24 + gridRows * 50 + (if (stemFaders) 6 + faderRows * 40 else 0) +
        (if (assign) 48 else 0) + 8 + STRIP_MIN + 66).dp
    // Fill the page when its height is known, but never shrink below what the content needs.
    val height = if (page != Dp.Unspecified && page.value.isFinite()) maxOf(page - 8.dp, content) else content

    // The window position is handed to the overlays, so they can place window-space bounds such as
    // the column bounds within this Box.
    Box(Modifier.height(height).onGloballyPositioned { origin = it.positionInWindow() }) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().weight(1f)) {
                channels.toList().forEachIndexed { index, deck ->
                    if (index == 1) {
                        // Divider between the two decks.
                        Box(
                            Modifier.padding(horizontal = 6.dp).width(1.dp).fillMaxHeight()
                                .padding(top = 26.dp).background(Palette.surface3)
                        )
                    }
                    // Column bounds are stored in window coordinates, keyed by deck, in the same
                    // space as origin.
                    Column(
                        Modifier.weight(1f).fillMaxHeight()
                            .onGloballyPositioned { drag.columns[deck] = it.boundsInWindow() }
                    ) {
                        val color = Palette.role(deck)
                        Text(
                            decks[deck]?.track?.title?.ifEmpty { null } ?: "",
                            Modifier.height(20.dp),
                            color = color,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        Gap(4)
                        // Both decks get the shared row count, so their strips start at the same
                        // height.
                        StemGrid(deck, values, input, drag, hold, gridRows)
                        if (stemFaders) {
                            Gap(6)
                            StemFaders(deck, values, input, faderRows)
                        }
                        if (assign) {
                            Gap(8)
                            AssignSwitch(deck, values, input, color)
                        }
                        Gap(8)
                        // The strip takes whatever height is left; STRIP_MIN in the content sum
                        // guarantees it at least that much.
                        Strip(deck, values, input, color, meters, index, index == 0, { picking = deck },
                            Modifier.weight(1f))
                    }
                }
            }
            Gap(10)
            Row(
                Modifier.fillMaxWidth().height(56.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LevelsToggle(stemFaders, { stemFaders = !stemFaders })
                Spacer(Modifier.width(8.dp))
                Crossfader(values, input, channels, setDecks, Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                Canvas(Modifier.width(12.dp).height(48.dp).graphicsLayer()) { drawMeters(meters) }
                Spacer(Modifier.width(8.dp))
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Knob(Control.id(Role.MIXER, 4), values, input, Palette.mixer, 40.dp, false, 1f, ::formatGain)
                    KnobLabel("MAIN", Palette.text3)
                }
            }
        }
        // These overlays are declared after the Column so they draw on top of it.
        StemHoldFader(hold, drag, origin)
        StemDragGhost(drag, origin)
    }

    // The sheet is shown while a deck is picked; dismissing it clears the selection.
    picking?.let { deck ->
        FxSheet(deck, decks[deck]?.track?.title ?: "", values, input, { picking = null })
    }
}
