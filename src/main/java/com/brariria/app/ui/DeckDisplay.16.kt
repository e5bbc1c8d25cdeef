package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.app.audio.Phrases
import com.brariria.link.Control
import com.brariria.link.DeckPlayhead
import com.brariria.link.DeckTrack
import com.brariria.link.DeckView
import com.brariria.link.Role
import com.brariria.link.loopBpm

@Composable
private fun PhoneDeckHeader(deck: Role, head: DeckPlayhead?, track: DeckTrack?, values: Map<Int, Float>, input: Input, color: Color, view: DeckView, ref: Role, refPlaying: Boolean, refView: (Role) -> DeckView?, phrases: Phrases, loopBeats: Float) {
    BoxWithConstraints {
        // Below 380 dp the BPM font shrinks and LoopButtons receive the tight flag.
        val tight = maxWidth < 380.dp
        Row(verticalAlignment = Alignment.CenterVertically) {
            val live = head != null && (head.playing || head.rate > 0f)
            // A live playhead reports its actual rate. Otherwise the rate comes from the tempo
            // control, so a change of 0.08 gives 1.08.
            val rate = if (live) head!!.rate.toDouble() else 1.0 + Control.tempoChange(deck, values)
            // with control 124 switched on the shown tempo follows the loop length
            val loopTempo = track?.bpm?.takeIf { values[Control.id(deck, 124)] == 1f }?.let { loopBpm(loopBeats, it, rate) }
            // With no track BPM both values are null and the dimmed placeholder is shown. For
            // example, 125 BPM at rate 1.08 gives 135.
            val bpm = loopTempo ?: track?.bpm?.let { it * rate }
            // a fixed slot fits its 6-char gauge and, unlike a weight share, never collapses
            val bpmStyle = TextStyle(fontSize = if (tight) 18.sp else 20.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
            val measurer = rememberTextMeasurer()
            val density = LocalDensity.current
            // The width is measured again only when the style or density changes, so recomposing
            // does not remeasure the gauge.
            val slot = remember(bpmStyle, density) {
                with(density) { measurer.measure("000.00", bpmStyle).size.width.toDp() }
            }
            Text(bpm?.let { bpmText(it) } ?: "---.--", color = if (bpm != null) color else color.copy(alpha = 0.4f),
                modifier = Modifier.width(slot), textAlign = TextAlign.End, maxLines = 1, style = bpmStyle)
            Box(Modifier.size(8.dp))
            // This takes all the width left over by the fixed BPM slot, the spacers and the key
            // box.
            MiniGuide(deck, view, ref, refPlaying, refView, values, phrases, Modifier.weight(1f).height(40.dp))
            Box(Modifier.size(8.dp))
            if (track != null) {
                // A missing value means no shift, and toInt truncates any fraction toward zero.
                val shift = (values[Control.id(deck, 9)] ?: 0f).toInt()
                // This state is remembered inside the track branch, so it is dropped and the
                // dialog closes when the track becomes null.
                var choosing by remember { mutableStateOf(false) }
                if (choosing) {
                    KeyDialog(track.key, shift, color,
                        onShift = { input.set(Control.id(deck, 9), it.toFloat()) },
                        onDismiss = { choosing = false })
                }
                // tapping the key opens the key-shift dialog
                Box(
                    Modifier.height(40.dp).widthIn(min = 44.dp)
                        .clip(RoundedCornerShape(8.dp)).background(Palette.surface2)
                        .clickable { choosing = true }
                        .padding(horizontal = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // A nonzero shift is drawn in the deck colour so it stands out.
                    Text(keyLabel(track.key, shift), color = if (shift != 0) color else Palette.text,
                        fontSize = 15.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, maxLines = 1)
                }
                Box(Modifier.size(6.dp))
            }
            LoopButtons(deck, values, input, tight, true)
        }
    }
}
