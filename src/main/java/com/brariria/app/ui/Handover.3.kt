/*
 * Draws the screen shown while music playback moves from one device to another, driven entirely by
 * a HandoverStatus. Moving resolves the display names, checks whether the stage is FAILED, and
 * lays out a headline, an optional note, a host glyph, a FROM/TO row, two progress rows and an
 * optional Cancel button. StepDot, OutlineButton and HostGlyph are small private helpers that only
 * Moving calls. All colors come from Palette.
 */
package com.brariria.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.app.session.HandoverStage
import com.brariria.app.session.HandoverStatus

/**
 * Each name falls back in order: the status name, then hostName (for the target only), then a
 * fixed phrase. For example, a null toName with hostName "Den" yields "Den". The failed flag
 * switches the headline and bar to Palette.clip, changes the label to "Retrying", and hides
 * Cancel.
 */
@Composable
private fun Moving(s: HandoverStatus, hostName: String?, ownId: Int?, color: Color, onCancel: (() -> Unit)?) {
    val to = s.toName ?: hostName ?: "the new host"
    val from = s.fromName ?: "the current device"
    val failed = s.stage == HandoverStage.FAILED
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        Spacer(Modifier.height(4.dp))
        // When failed, the headline is only the target name. Otherwise it says "your" only when
        // fromId equals ownId, so a null ownId gives the "your" wording only if fromId is null
        // too.
        val msg = if (failed) to else if (s.fromId == ownId) "Moving your music to $to" else "Moving the music to $to"
        // Single line with an ellipsis, so a long target name shortens instead of pushing the
        // glyph down.
        Text(
            msg,
            color = if (failed) Palette.clip else Palette.text,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier.fillMaxWidth(),
        )
        val note = s.note
        // The note row and its spacer appear only when the status carries a note, so the layout
        // below shifts by one line when it is absent.
        if (note != null) {
            Spacer(Modifier.height(6.dp))
            Text(
                note,
                color = Palette.text3,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Spacer(Modifier.height(22.dp))
        HostGlyph(color, 64.dp)
        Spacer(Modifier.height(24.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Both name columns use weight 1f, so each gets half of the width left after the arrow
            // and the two 12dp gaps, and each name is ellipsized within its half.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("FROM", color = Palette.text3, fontSize = 10.sp,
                     fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp)
                Spacer(Modifier.height(6.dp))
                Text(from, color = Palette.text, fontSize = 15.sp,
                     fontWeight = FontWeight.Medium,
                     textAlign = TextAlign.Center,
                     overflow = TextOverflow.Ellipsis,
                     softWrap = false,
                     maxLines = 1,
                     modifier = Modifier.fillMaxWidth())
            }
            Text("→", color = Palette.text3, fontSize = 18.sp)
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("TO", color = Palette.text3, fontSize = 10.sp,
                     fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp)
                Spacer(Modifier.height(6.dp))
                Text(to, color = Palette.text, fontSize = 15.sp,
                     fontWeight = FontWeight.Medium,
                     textAlign = TextAlign.Center,
                     overflow = TextOverflow.Ellipsis,
                     softWrap = false,
                     maxLines = 1,
                     modifier = Modifier.fillMaxWidth())
            }
        }
        Spacer(Modifier.height(26.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            StepDot(true)
            Text("Choosing the host", color = Palette.text, fontSize = 12.sp)
        }
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(horizontal = 12.dp)) {
            Spacer(Modifier.width(5.dp))
            Box(Modifier.width(0.dp).height(22.dp).background(if (failed) Palette.clip else Palette.track))
            Text(if (failed) "Retrying" else "Ready to play", color = Palette.text3, fontSize = 12.sp)
        }
        // Cancel needs both a callback and a non-failed stage. Passing null for onCancel hides it
        // on every stage.
        if (onCancel != null && !failed) {
            Spacer(Modifier.height(24.dp))
            OutlineButton("Cancel", onCancel)
        }
    }
}

/**
 * A 10dp circle that uses Palette.text when done and Palette.skip otherwise.
 */
@Composable
private fun StepDot(done: Boolean) {
    Box(Modifier.size(10.dp).background(if (done) Palette.text else Palette.skip, CircleShape))
}

/**
 * Clipping comes before clickable so the press ripple stays inside the rounded outline. Padding
 * comes after clickable so the padded area also takes taps.
 */
@Composable
private fun OutlineButton(text: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .border(1.dp, Palette.surface3, RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 8.dp),
    ) {
        Text(text, color = Palette.text2, fontSize = 13.sp, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
    }
}

/** A "play here" glyph: a white play triangle on a colored circle. */
@Composable
private fun HostGlyph(background: Color = Palette.surface3, size: Dp) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(background),
        contentAlignment = Alignment.Center,
    ) {
        // The Canvas is half the glyph size, so size.toPx() * 0.5f is its side. Here `size` is the
        // Dp parameter, not the DrawScope size. With a 64dp glyph the canvas is 32dp and the
        // corners land at (6.4, 3.2), (30.4, 16) and (6.4, 28.8) dp. The tip sits slightly right
        // of center, while the base leaves a 3.2dp margin at the top and bottom.
        Canvas(Modifier.size(size * 0.5f)) {
            drawPath(Path().apply { // play triangle
                moveTo(size.toPx() * 0.5f * 0.2f, size.toPx() * 0.5f * 0.1f)
                lineTo(size.toPx() * 0.5f * 0.95f, size.toPx() * 0.5f * 0.5f)
                lineTo(size.toPx() * 0.5f * 0.2f, size.toPx() * 0.5f * 0.9f)
                close()
            }, Color.White)
        }
    }
}
