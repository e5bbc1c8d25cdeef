package com.brariria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.link.Control
import com.brariria.link.DeckTrack
import com.brariria.link.Role

// The header content drawn for one deck, with its title, artist, time and tempo readouts.

@Composable
private fun BoxWithConstraintsScope.deckHeaderContent(
    track: DeckTrack, trackTime: Double, loopTempo: Double?, color: Color, deck: Role,
    values: Map<String, Double>, hasKey: Boolean, rate: Double, shift: Int,
    lead: @Composable (dim: Dp) -> Unit,
    input: Input,
    keyChoosing: MutableState<Boolean>,
) {
    val jog = boothJog(maxWidth)
    // The 12.dp matches the spacer after the jog, so avail is the width left for the text column.
    val avail = maxWidth - jog - 12.dp
    // With enough room beside the jog the readouts get larger and show the extra
    // elapsed time and tempo change; otherwise they are packed tighter.
    val wideLine = avail >= 170.dp
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        lead(jog)
        // Keep this size equal to the 12.dp subtracted from avail above, or the wideLine threshold
        // will measure the wrong width.
        Box(Modifier.size(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(track.title.ifEmpty { "Untitled" }, color = Palette.text, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(track.artist, color = Palette.text2, fontSize = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Gap(4)
            // Big remaining (−time), plus the elapsed time when there is room.
            Row(verticalAlignment = Alignment.Bottom) {
                // With durationMs and trackTime in the same milliseconds, 240000 - 215000 gives
                // 25000, which is under 30_000, so the readout turns to the clip colour.
                val rem = track.durationMs - trackTime
                Text("-" + formatTime(rem), color = if (rem < 30_000) Palette.clip else Palette.text,
                    fontSize = if (wideLine) 30.sp else 24.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                    softWrap = false, maxLines = 1)
                if (wideLine) {
                    Box(Modifier.size(10.dp))
                    Text(formatTime(trackTime), color = Palette.text3, fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace, modifier = Modifier.padding(bottom = 5.dp),
                        softWrap = false, maxLines = 1)
                }
            }
            Row(verticalAlignment = Alignment.Bottom) {
                // Tempo readout:
                //   looping -> the loop's tempo, labelled as such;
                //   normally -> the loaded track's BPM scaled by the playback rate.
                // Then the tempo change (when there is room) and the key.
                val tempoSize = if (wideLine) 20.sp else 16.sp
                when {
                    // A loop tempo takes precedence over the track BPM and is shown as given,
                    // without the playback rate applied.
                    loopTempo != null -> {
                        Text("LOOP ", color = Palette.text2, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(bottom = 3.dp))
                        Text("%.1f".format(loopTempo), color = color,
                            fontSize = tempoSize, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                            softWrap = false, maxLines = 1)
                    }
                    else -> track.bpm?.let {
                        // For example, a BPM of 124.0 at rate 1.02 shows "126.5". With no BPM, no
                        // tempo number is drawn.
                        Text("%.1f".format(it * rate),
                            color = color, fontSize = tempoSize, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                            softWrap = false, maxLines = 1)
                    }
                }
                if (wideLine) {
                    Box(Modifier.size(8.dp))
                    // The %+ flag always prints a sign, so a change of 0.025 shows "+2.5%" and a
                    // change of -0.01 shows "-1.0%".
                    Text("%+.1f%%".format(Control.tempoChange(deck, values) * 100), color = Palette.text3, fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace, modifier = Modifier.padding(bottom = 3.dp),
                        softWrap = false, maxLines = 1)
                }
                // This gap is always added, even when there is no key to show.
                Box(Modifier.size(if (wideLine) 12.dp else 8.dp))
                if (hasKey) {
                    Key(track, shift, lead, input, color, keyChoosing, if (wideLine) 16 else 14)
                }
            }
        }
    }
}
