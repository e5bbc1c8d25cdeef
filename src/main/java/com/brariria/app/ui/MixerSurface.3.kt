package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.link.Control
import com.brariria.link.Role

@Composable
private fun AutoGainSwitch(values: Map<Int, Float>, input: Input) {
    // Mixer control 5 is the auto gain toggle; a missing value counts as on.
    val id = Control.id(Role.MIXER, 5)
    // Any nonzero value reads as on.
    val on = (values[id] ?: 1f) != 0f
    Row(
        Modifier.help("Evens out how loud tracks are").clip(RoundedCornerShape(4.dp)).clickable(onClickLabel = "Auto gain") { input(id, if (on) 0f else 1f, true) },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Auto gain", color = Palette.text2, fontSize = 11.sp, fontFamily = sora, lineHeight = 14.sp, maxLines = 1)
        // The thumb sits at the end when on.
        Box(
            Modifier.width(26.dp).height(16.dp).clip(RoundedCornerShape(50)).background(if (on) Palette.text else Palette.surface3).padding(2.dp),
            contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
        ) {
            Box(Modifier.size(12.dp).clip(CircleShape).background(if (on) Palette.ground else Palette.text3))
        }
    }
}

// Gain as signed dB, rounded to the nearest 0.5 dB.
fun gainDb(v: Float): String {
    // Doubling before rounding snaps to half steps; ties round to even, so 1.25 gives 1.0 while
    // 1.3 gives 1.5.
    val r = kotlin.math.round(v * 2) / 2
    // Zero gets no sign, including −0.0 from rounding small negatives; the minus is the Unicode
    // sign, not a hyphen.
    val sign = when { r > 0f -> "+"; r < 0f -> "−"; else -> "" }
    // abs stops format from adding its own hyphen; the default locale picks the decimal separator.
    return "$sign${String.format("%.1f dB", kotlin.math.abs(r))}"
}
