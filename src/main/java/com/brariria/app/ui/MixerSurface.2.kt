package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.app.library.StemKinds
import com.brariria.link.Control
import com.brariria.link.DeckView
import com.brariria.link.Levels
import com.brariria.link.Role

// Booth mixer: the channel strips, their stem grids, cue and level controls, and the crossfader.
@Composable
private fun BoothMixer(channels: Pair<Role, Role>, values: Map<Int, Float>, input: Input, decks: Map<Role, DeckView>, levels: () -> Levels) {
    // The drag and hold state is remembered once here and shared by both strips, so a stem can be
    // moved from one channel to the other.
    val drag = remember { StemDrag() }
    val hold = remember { StemHold() }
    // Saveable, so the fold state survives recreation. Both strips share this one flag, so one
    // fold button opens or closes both.
    var stemFaders by rememberSaveable { mutableStateOf(false) }
    val kinds = StemKinds.get(LocalContext.current)
    // The list always holds two entries, so the max() calls below cannot run on an empty list.
    val rows = listOf(channels.first, channels.second).map { stemItems(it, values, kinds).size }
    // Two stems share a grid row, and both strips take the larger row count so their grids line
    // up. For example, 5 and 4 stems give 3 and 2 rows, so 3 are used.
    val gridRows = rows.map { (it + 1) / 2 }.max()
    // The larger stem count sets the fader stack for both strips, so the open fader lists stay
    // level with each other.
    val maxSliders = rows.max()
    var panelPos by remember { mutableStateOf(Offset.Zero) }
    val meters = rememberMeters(levels, channels)
    // This is true only when more than two decks are set.
    val twoDeckPair = LocalSetDecks.current.size > 2
    var colTop by remember { mutableFloatStateOf(0f) }
    // The panel's root position lets the hold fader and drag ghost convert root coordinates into
    // this Box.
    Box(Modifier.onGloballyPositioned { panelPos = it.positionInRoot() }) {
        // A pair that starts at DECK_A is labelled MIXER. Any other pair is labelled MIXER_CD.
        val mixer = if (channels.first == Role.DECK_A) Role.MIXER else Role.MIXER_CD
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Auto-gain toggle, shown only when the mixer reports it.
            Row(Modifier.fillMaxWidth().height(18.dp), verticalAlignment = Alignment.CenterVertically) {
                GroupLabel(mixer.label)
                Spacer(Modifier.weight(1f))
                // The presence of the value is the only check that this control exists.
                if (values[Control.id(Role.MIXER, 5)] != null) AutoGainSwitch(values, input)
            }
            // Channel strips, with the strip level meters painted over them.
            Box {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(37.dp)) {
                        listOf(channels.first, channels.second).forEach { role ->
                            val base = Control.channel(role)
                            val deckColor = Palette.role(role)
                            // Each strip's bounds are registered with the drag state so a drop can
                            // be matched to a channel.
                            Column(
                                Modifier.weight(1f).onGloballyPositioned { drag.register(role, it) },
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    // Channel head: deck badge and gain readout.
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(role.label.uppercase(), modifier = Modifier.clip(RoundedCornerShape(50)).background(deckColor).padding(horizontal = 7.dp, vertical = 2.dp), color = Palette.onAccent, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, fontFamily = sora, letterSpacing = 1.sp, maxLines = 1)
                                        Spacer(Modifier.weight(1f))
                                        // The gain readout appears only when the mixer reports a
                                        // value at base + 6.
                                        if (values[Control.id(Role.MIXER, base + 6)] != null) GainReadout(role, values, input)
                                    }
                                    // The loaded title's position anchors the strip level meters.
                                    Text(
                                        decks[role]?.track?.title?.ifEmpty { "Empty" } ?: "Empty",
                                        modifier = Modifier.onGloballyPositioned { c -> colTop = c.positionInRoot().y },
                                        color = Palette.text3,
                                        fontSize = 11.sp,
                                        fontFamily = sora,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1
                                    )
                                }
                                Column {
                                    StemGrid(role, values, input, drag, hold, gridRows)
                                    // Stem level faders, hidden until the fold button opens them (off by default).
                                    if (stemFaders) {
                                        Gap(6)
                                        StemFaders(role, values, input, maxSliders)
                                    }
                                    StemFoldButton(stemFaders) { stemFaders = !stemFaders }
                                }
                                // The EQ and filter offsets are relative to the channel base.
                                // Bipolar sliders are centred.
                                listOf("High" to 1, "Mid" to 2, "Low" to 3, "Filter" to 4).forEach { (label, offset) ->
                                    SliderRow(label, bipolar = true) { EqSlider(base, offset, values, input, deckColor) }
                                }
                                EchoControls(role, values, input, deckColor)
                            }
                        }
                    }
                    // Volume and CUE under each channel strip.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(37.dp)) {
                        listOf(channels.first, channels.second).forEach { role ->
                            val base = Control.channel(role)
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                SliderRow("Volume") { VolumeSlider(base, values, input, role) }
                                val pfl = Control.id(Role.MIXER, base + 5)
                                // CUE is on only when the value is exactly 1f. A missing value
                                // reads as off.
                                val cue = values[pfl] == 1f
                                // The current state is passed so the input can send the opposite.
                                Pad("CUE", Palette.cue, Modifier.fillMaxWidth(), 40, cue, corner = 15) { input.cue(pfl, cue) }
                            }
                        }
                    }
                }
                // Strip level meters, drawn over the channel columns.
                androidx.compose.foundation.Canvas(Modifier.matchParentSize().graphicsLayer()) { drawStripMeters(meters, channels, colTop) }
            }
            // Crossfader A/B assignment, shown when more than two decks are set.
            if (twoDeckPair) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(37.dp)) {
                    listOf(channels.first, channels.second).forEach { role ->
                        CrossfaderAssign(role, values, input, Palette.role(role), Modifier.weight(1f))
                    }
                }
            }
            SliderRow("Crossfader", 74) { CrossfaderSlider(values, input) }
            // Main level slider with its meter bar beneath.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                SliderRow("Main level", 74) { MainLevelSlider(values, input) }
                androidx.compose.foundation.Canvas(
                    Modifier.padding(start = 80.dp).fillMaxWidth().height(10.dp).graphicsLayer(),
                    onDraw = { drawMainMeter(meters) }
                )
            }
        }
        // These are drawn last in the Box, so they paint over the whole mixer.
        StemHoldFader(hold, drag, panelPos)
        StemDragGhost(drag, panelPos)
    }
}
