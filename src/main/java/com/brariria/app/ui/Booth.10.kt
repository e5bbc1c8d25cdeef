package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val PHONE_BOOTH_WIDTH = 340f

@Composable
private fun RecordButton(recording: Boolean, onRecord: (Boolean) -> Unit) {
    val shape = RoundedCornerShape(7.dp)
    // The button holds no state; a tap reports the negated value and the caller decides.
    Row(
        modifier = Modifier
            .height(30.dp)
            .clip(shape)
            .background(if (recording) Palette.clip else Palette.surface2)
            .border(1.dp, if (recording) Palette.clip else Palette.line, shape)
            .selectable(selected = recording) { onRecord(!recording) }
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (recording) {
            Box(
                Modifier
                    .size(9.dp)
                    .background(Palette.text, RoundedCornerShape(1.5.dp))
            )
        } else {
            Box(Modifier.size(10.dp).clip(CircleShape).background(Palette.clip))
        }
        Text(text = if (recording) "Stop" else "Record", color = Palette.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = sora)
    }
}

// Dissolve content over the last ~28dp
private fun Modifier.fadeEnd(on: Boolean): Modifier = if (!on) this
else this
    .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
    .drawWithContent {
        // Content is drawn first so the DstIn rect masks it; the offscreen layer keeps the mask to
        // this content, not what lies beneath.
        drawContent()
        val w = size.width
        drawRect(
            brush = Brush.horizontalGradient(0f to Color.Transparent, 1f to Color.Black, startX = w - 28.dp.toPx(), endX = w),
            blendMode = BlendMode.DstIn,
        )
    }

// Shrinks the density so a layout sized for PHONE_BOOTH_WIDTH fits a narrower window
@Composable
private fun BoxWithConstraintsScope.boothWindowContent(content: @Composable () -> Unit) {
    val density = LocalDensity.current
    // At most 1, so wider windows keep normal density. For a 300dp window: 300 / 340 ≈ 0.88, and a
    // density of 3.0 becomes about 2.65.
    val scale = (maxWidth.value / PHONE_BOOTH_WIDTH).coerceAtMost(1f)
    // fontScale is left unchanged, and sp sizes also depend on density, so text shrinks with the
    // layout.
    CompositionLocalProvider(LocalDensity provides Density(density.density * scale, density.fontScale)) { content() }
}

private fun DisposableEffectScope.boothKeysEffect(keys: KeyTarget, focusManager: FocusManager): DisposableEffectResult {
    // There is one shared target; whichever effect ran last owns the keys.
    BoothKeys.target = keys
    BoothKeys.unfocus = { focusManager.clearFocus() }
    return onDispose {
        // Identity check, so disposing an older effect does not clear a target that a newer effect
        // has already installed.
        if (BoothKeys.target === keys) BoothKeys.target = null
    }
}
