package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.link.Role

@Composable
private fun RoleChip(role: Role, on: Boolean, onClick: () -> Unit) {
    val color = Palette.role(role)
    // RoundedCornerShape(50) means 50 percent corners, so the 28dp-high chip renders as a pill
    // whatever its width.
    val shape = RoundedCornerShape(50)
    // Clip comes before background and selectable so the fill and the press ripple stay inside the
    // pill; padding comes last so the whole chip, padding included, takes the tap.
    Box(
        Modifier
            .height(28.dp).clip(shape)
            .background(if (on) color else Palette.surface2)
            .border(1.dp, if (on) color else Palette.line, shape)
            .selectable(selected = on, onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // Unselected text is muted.
        Text(role.label, color = if (on) Palette.onAccent else Palette.text2,
            fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = sora)
    }
}

@Composable
fun ToolButton(
    onClick: () -> Unit,
    help: String? = null,
    content: @Composable RowScope.() -> Unit
) {
    val shape = RoundedCornerShape(7.dp)
    // Same order as the chip: clip before background and clickable, padding last.
    Row(
        Modifier
            .help(help)
            .height(30.dp).clip(shape)
            .background(Palette.surface2)
            .border(1.dp, Palette.line, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

@Composable
fun ToolText(text: String, color: Color = Palette.text) = Text(
    text, color = color, fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = sora
)
