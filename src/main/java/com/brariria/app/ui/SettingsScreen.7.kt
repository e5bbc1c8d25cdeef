package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlin.ranges.coerceIn

@Composable
private fun SwitchProgress(done: Float, left: String) {
    // Tapping the row switches the label between a percentage and the given text.
    var percentMode by remember { mutableStateOf(false) }
    // A null indication means taps show no ripple.
    val ix = remember { MutableInteractionSource() }
    Row(
        Modifier.fillMaxWidth().height(32.dp)
            .clickable(ix, null) { percentMode = !percentMode },
        verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f).height(4.dp).clip(RoundedCornerShape(2.dp))
            .background(Palette.surface3)) {
            // The fill is clamped to 2–100% so a sliver always shows at zero and out-of-range
            // input never overflows the track; done = 0 still draws 2%.
            Box(Modifier.fillMaxWidth(done.coerceIn(0.02f, 1f)).fillMaxHeight()
                .background(Palette.playlist))
        }
        Spacer(Modifier.width(10.dp))
        // Percent is truncated and clamped, so 0.999 reads "99%" and 1.3 reads "100%". The fixed
        // 64dp width keeps the bar length steady when the label toggles.
        Text(if (percentMode) "${(done * 100).toInt().coerceIn(0, 100)}%" else left,
            color = Palette.text2, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
            modifier = Modifier.width(64.dp),
            textAlign = TextAlign.End)
    }
}

@Composable
private fun LosslessDialog(cleared: Int, onOk: () -> Unit, onCancel: () -> Unit) {
    // Dismissing by back press or outside tap counts as cancel.
    Dialog(onDismissRequest = onCancel) {
        LosslessDialogContent(cleared, onCancel, onOk)
    }
}
