package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---------------- widgets ----------------

@Composable
private fun Choice(
    label: String,
    on: Boolean,
    color: Color,
    modifier: Modifier,
    mono: Boolean = false,
    onTap: () -> Unit,
) {
    // A fresh lambda arrives on each recomposition. Reading it through this state keeps the
    // pointer coroutine from restarting, which would drop a press in progress.
    val tap by rememberUpdatedState(onTap)
    // lit while the finger is down
    var pressed by remember { mutableStateOf(false) }
    // The selected colour wins over the pressed shade, so pressing an already lit choice shows no
    // change.
    Box(
        modifier
            .height(48.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (on) color else if (pressed) Palette.Surface3 else Palette.Surface2)
            // keyed on Unit: the latest onTap is read through the updated state
            .pointerInput(Unit) {
                // tryAwaitRelease also returns when the gesture is cancelled, so pressed is
                // cleared either way and the highlight cannot stay stuck. onTap fires only on a
                // completed release.
                detectTapGestures(
                    onPress = {
                        pressed = true
                        tryAwaitRelease()
                        pressed = false
                    },
                    onTap = { tap() },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // Held to one line so the label cannot grow past the fixed 48dp height.
        Text(
            label,
            color = if (on) Palette.OnAccent else Palette.Text2,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = if (mono) FontFamily.Monospace else null,
            letterSpacing = if (mono) 0.sp else 0.6.sp,
            maxLines = 1,
        )
    }
}
