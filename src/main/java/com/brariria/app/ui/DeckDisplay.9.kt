package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.brariria.link.DeckTrack
import java.util.Locale

private fun readNow(nowDelegate: State<Long>): Long {
    return nowDelegate.value
}

private fun isChoosing(choosingDelegate: MutableState<Boolean>): Boolean {
    return choosingDelegate.value
}

private fun setChoosing(choosingDelegate: MutableState<Boolean>, value: Boolean) {
    choosingDelegate.value = value
}

@Composable
private fun DeckHeaderKey(
    track: DeckTrack,
    shift: Int,
    lead: (@Composable (Dp) -> Unit)?,
    input: Input?,
    color: Color,
    choosingDelegate: MutableState<Boolean>,
    size: Int
) {
    // Only tappable when input is present. The key is bold only when a lead is given.
    Text(
        keyLabel(track.key, shift),
        color = color,
        fontSize = size.sp,
        fontWeight = FontWeight.Bold.takeIf { lead != null },
        fontFamily = FontFamily.Monospace,
        modifier =
            if (input != null)
                Modifier.help("Shift the key").clip(RoundedCornerShape(4.dp))
                    .clickable { setChoosing(choosingDelegate, true) }
            else Modifier,
    )

}

private fun isPhoneChoosing(choosingDelegate: MutableState<Boolean>): Boolean {
    return choosingDelegate.value
}

private fun setPhoneChoosing(choosingDelegate: MutableState<Boolean>, value: Boolean) {
    choosingDelegate.value = value
}

@Composable
private fun KeyDialog(key: String, shared: Int, color: Color, onShift: (Int) -> Unit, onDismiss: () -> Unit) {
    val semitones = remember { mutableIntStateOf(shared) }
    // Resync the local value whenever the shared shift changes.
    LaunchedEffect(shared) { semitones.intValue = shared }
    // Updates the local value right after reporting the shift, so the dialog shows the new key
    // before the shared value comes back. The lambda is rebuilt only when onShift changes.
    val shift = remember(onShift) {
        { to: Int ->
            onShift(to)
            semitones.intValue = to
        }
    }
    Dialog(onDismiss) {
        Column(
            Modifier.clip(RoundedCornerShape(14.dp)).background(Palette.surface).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Text(keyLabel(key, semitones.intValue), color = color, fontSize = 48.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each step is disabled at its end of allowedSemitones, so stepping never leaves
                // that range.
                KeyStep("−", color, semitones.intValue > allowedSemitones.start) {
                    shift(semitones.intValue - 1)
                }
                KeyStep("0", color, false) { shift(0) }
                KeyStep("+", color, semitones.intValue < allowedSemitones.endInclusive) {
                    shift(semitones.intValue + 1)
                }
            }
            // Sends the shown value to onShift again. Closing is left to onDismiss.
            Text("done", color = Palette.text2, modifier = Modifier.clickable { shift(semitones.intValue) })
        }
    }
}

@Composable
private fun KeyStep(label: String, color: Color, enabled: Boolean, wide: Boolean = false, onClick: () -> Unit) {

    // A disabled step is drawn in text3 and ignores clicks.
    Text(
        label,
        color = if (enabled) color else Palette.text3,
        fontSize = if (wide) 15.sp else 24.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        modifier =
            Modifier.clip(RoundedCornerShape(10.dp))
                .background(Palette.surface2)
                .clickable(enabled = enabled, onClick = onClick)
                .width(if (wide) 96.dp else 64.dp)
                .padding(vertical = 12.dp),
    )

}

fun bpmText(bpm: Double): String =
    when {
        // Cut-offs sit where rounding would add an integer digit, so the text stays short: 999.994
        // prints "999.99", 999.995 prints "1000.0" rather than "1000.00", and 9999.5 prints
        // "10000". Locale.ROOT keeps the decimal point a '.' in every device locale.
        bpm >= 9999.5 -> String.format(Locale.ROOT, "%.0f", bpm)
        bpm >= 999.995 -> String.format(Locale.ROOT, "%.1f", bpm)
        else -> String.format(Locale.ROOT, "%.2f", bpm)
    }
