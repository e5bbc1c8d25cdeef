package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

// a pill-shaped single-line label with an optional colored dot in front
@Composable
fun ToolChip(text: String, dot: Color? = null, color: Color = Palette.text, help: String? = null) {
    // Clip comes before background so the fill takes the pill shape, and padding comes after so
    // the fill covers it. RoundedCornerShape(50) is 50 percent, a 14dp radius at this 28dp height.
    Row(Modifier.help(help).height(28.dp).clip(RoundedCornerShape(50)).background(Palette.surface2).padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
        if (dot != null) Box(Modifier.size(7.dp).clip(CircleShape).background(dot))
        Text(text, color = color, fontSize = 12.sp, fontFamily = Sora, maxLines = 1)
    }
}

// a toolbar button that toggles a focusable popup shown below it; the popup closes on dismiss
@Composable
fun ToolPopover(open: Boolean, onOpen: (Boolean) -> Unit, width: Dp = 400.dp, help: String? = null, label: @Composable RowScope.() -> Unit, content: @Composable () -> Unit) {
    Box { ToolButton({ onOpen(!open) }, help = help, label)
        if (open) {
            // Being focusable lets the popup take key input and call onDismissRequest on back
            // press or an outside tap.
            Popup(popupPositionProvider = Below, onDismissRequest = { onOpen(false) }, properties = PopupProperties(focusable = true)) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                    // The top padding sits outside the clip, leaving a 6dp transparent gap.
                    // RoundedCornerShape(12) is a percentage, not dp.
                    Column(Modifier.padding(top = 6.dp).width(width).clip(RoundedCornerShape(12)).background(Palette.panel).border(1.dp, Palette.border, RoundedCornerShape(12))) { content() }
                }
            }
        }
    }
}
