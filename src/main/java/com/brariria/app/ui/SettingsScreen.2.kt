package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.app.controller.Controllers
import com.brariria.link.controller.ControllerDecks

@Composable
fun SetSettings(
    fourDecks: Boolean,
    onFourDecks: (Boolean) -> Unit,
    controllers: List<Controllers.Plugged>,
    onPick: (deviceId: Long, decks: ControllerDecks) -> Unit,
) {
    Card { Toggle(fourDecks, onFourDecks) }

    // The controller card shows only with four decks on and at least one controller plugged in.
    if (fourDecks && controllers.isNotEmpty()) {
        Gap(8)
        Card { Controllers(controllers, onPick) }
    }
}

/** Segmented selector; tapping a label that isn't picked reports its index. */
@Composable private fun Segments(
    labels: List<String>,
    picked: Int,
    modifier: Modifier,
    font: FontFamily = FontFamily.Monospace,
    onPick: (Int) -> Unit,
) {
    Row(
        modifier.clip(RoundedCornerShape(8.dp)).background(Palette.surface2).padding(3.dp),
    ) {
        labels.forEachIndexed { index, label ->
            val on = index == picked
            Box(
                Modifier
                    .weight(1f)
                    .height(40.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (on) Palette.playlist else Color.Transparent)
                    .clickable(onClick = remember(on, onPick, index) { { if (!on) onPick(index) } }),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (on) Palette.onAccent else Palette.text2,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = font,
                )
            }
        }
    }
}
