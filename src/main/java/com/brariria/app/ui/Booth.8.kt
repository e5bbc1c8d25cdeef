package com.brariria.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.link.Levels
import com.brariria.link.Role

@Composable
fun BoothNotice(content: @Composable () -> Unit) {
    // Order of modifiers matters. The bottom padding is applied first, so it stays outside the
    // card as spacing and the shadow is drawn inside that gap. The shadow comes before the clip,
    // so it is not cut off by the rounded shape.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .shadow(12.dp, RoundedCornerShape(10.dp))
            .clip(RoundedCornerShape(10.dp))
            .background(Palette.surface1)
            .padding(horizontal = 12.dp)
            .padding(top = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/** Compact master level bar labelled MAIN. */
@Composable
fun MasterMeter(levels: () -> Levels) {
    // The levels lambda is handed on unread, paired with the DECK_A and DECK_B roles.
    val meters = rememberMeters(levels, Role.DECK_A to Role.DECK_B)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("MAIN", color = Palette.text3, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, fontFamily = sora, letterSpacing = 0.8.sp)
        Canvas(Modifier.size(width = 120.dp, height = 13.dp)) { drawMasterMeter(meters, this) }
    }
}
