package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One usage row: a colour dot, the name, and the size figure with its unit.
@Composable
private fun Usage(color: Color, name: String, bytes: Long) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(8.dp))
        Text(name, color = Palette.text2, fontSize = 14.sp)
        Spacer(Modifier.width(8.dp))
        // Splits the byte count into a figure and its unit, so each can be styled separately.
        val (n, unit) = size(bytes)
        // Monospaced so digits keep equal width from row to row.
        Text(n, color = Palette.text, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
        // The leading space separates the unit from the figure, since no Spacer sits between them.
        Text(" $unit", color = Palette.text2, fontSize = 13.sp)
    }
}
