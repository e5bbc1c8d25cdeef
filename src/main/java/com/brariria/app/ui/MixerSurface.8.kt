package com.brariria.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp
import com.brariria.link.Control
import com.brariria.link.Role
import kotlinx.coroutines.Job

/** dp gap between the centre line and each booth meter. */
private const val StemColumnInset = 5.5f

/** dp half-width of the divider drawn between the two booth meters. */
private const val OrbSplitHalf = 0.5f

private fun boothStemFaders(stemFaders: MutableState<Boolean>): Boolean = stemFaders.value

private fun setBoothStemFaders(stemFaders: MutableState<Boolean>, v: Boolean) { stemFaders.value = v }

private fun boothOrigin(origin: MutableState<Offset>): Offset = origin.value

private fun setBoothOrigin(origin: MutableState<Offset>, v: Offset) { origin.value = v }

private fun boothMetersTop(metersTop: MutableFloatState): Float = metersTop.floatValue

private fun setBoothMetersTop(metersTop: MutableFloatState, v: Float) { metersTop.floatValue = v }

private fun gainReadoutOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setGainReadoutOpen(open: MutableState<Boolean>, v: Boolean) { open.value = v }

private fun echoLitNow(litNow: State<Boolean>): Boolean = litNow.value

private fun echoHold(hold: MutableState<Job?>): Job? = hold.value

private fun setEchoHold(hold: MutableState<Job?>, v: Job?) { hold.value = v }

private fun echoWasOn(wasOn: MutableState<Boolean>): Boolean = wasOn.value

private fun setEchoWasOn(wasOn: MutableState<Boolean>, v: Boolean) { wasOn.value = v }

private fun echoHolding(holding: MutableState<Boolean>): Boolean = holding.value

internal fun setEchoHolding(holding: MutableState<Boolean>, v: Boolean) { holding.value = v }

@Composable
private fun mixerSurfaceContent(channels: Pair<Role, Role>, values: Map<Control, Float>, input: Input, decks: Map<Role, Float?>, levels: Levels) = MixerSurface(channels, values, input, decks, levels)

private fun boothOriginFromLayout(origin: MutableState<Offset>, it: LayoutCoordinates) = setBoothOrigin(origin, it.positionInRoot())

/**
 * Stored in root coordinates, the same space as the booth origin, and replaced on each layout pass
 * for that deck.
 */
private fun recordStemColumn(drag: StemDrag, deck: Role, it: LayoutCoordinates) { drag.columns[deck] = it.boundsInRoot() }

/**
 * Meters start at the bottom edge of this layout in parent coordinates: y = 40 with height 60
 * gives a top of 100.
 */
private fun updateMetersTop(metersTop: MutableFloatState, it: LayoutCoordinates) {
    setBoothMetersTop(metersTop, it.positionInParent().y + it.size.height)
}

/**
 * Bipolar range; remember keeps one onChange reference across recompositions.
 */
@Composable
private fun boothMixerStateSlider(base: Int, offset: Int, values: Map<Control, Float>, input: Input, color: Color) = StateSlider(id = Control.id(Role.MIXER, base + offset), values = values, input = input, color = color, range = -1f..1f, onChange = remember { ::boothMixerSliderChange })

@Composable
private fun boothMixerDeckSlider(base: Int, values: Map<Control, Float>, input: Input, deck: Role) = StateSlider(id = Control.id(Role.MIXER, base), values = values, input = input, color = role(Palette, deck), range = 0f..1f)

/**
 * Acts on press only and sends the opposite of the current state, so each press flips the cue.
 */
private fun boothMixerDeckToggle(input: Input, cue: Int, on: Boolean, down: Boolean) { if (down) input(cue, if (on) 0f else 1f, true) }

/**
 * The two meters sit either side of the centre line with a 1dp divider between them. For a
 * 200px-wide canvas at density 1: cx = 100, the left meter spans 88.5–94.5, the divider
 * 99.5–100.5, and the right meter starts at 105.5.
 */
private fun DrawScope.drawBoothMeters(meters: Meters, channels: Pair<Role, Role>, metersTop: MutableFloatState) {
    meters.frame  // read so the canvas redraws on every meter frame
    val cx = size.width / 2f
    val w = 6.dp.toPx()
    val top = boothMetersTop(metersTop)
    val h = size.height - top
    // When the layout above reaches the canvas bottom, there is no height to draw, so nothing is
    // drawn.
    if (h <= 0f) return
    drawMeter(meters.needles[0], role(Palette, channels.first),
        Offset(cx - StemColumnInset.dp.toPx() - w, top), Size(w, h), true, 2.dp.toPx())
    drawRect(Palette.surface3, Offset(cx - OrbSplitHalf.dp.toPx(), top), Size(1.dp.toPx(), h))
    drawMeter(meters.needles[1], role(Palette, channels.second),
        Offset(cx + StemColumnInset.dp.toPx(), top), Size(w, h), true, 2.dp.toPx())
}
