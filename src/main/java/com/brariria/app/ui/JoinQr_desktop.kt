package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.skiaPaint
import androidx.compose.ui.unit.dp
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder
import org.jetbrains.skia.FilterBlurMode
import org.jetbrains.skia.MaskFilter

/**
 * QR code where every module is a rounded rect (28% corner) and the three
 * finder anchors are nested rounded squares, drawn with a gradient ink on a
 * rounded panel. Tap flips to a plain QR with a wider white quiet zone for
 * scanner robustness. The bitmap is rendered with Skia and remembered.
 */
@Composable
fun JoinQr(text: String, modifier: Modifier = Modifier) {
    var plain by remember { mutableStateOf(false) }
    // The bitmap is rebuilt only when the text or the mode changes, so each tap renders again.
    val bitmap = remember(text, plain) { qrBitmap(text, plain) }
    Box(
        modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(16.dp))
            .background(if (plain) Color.White else Palette.ground)
            .clickable { plain = !plain },
    ) {
        Image(bitmap, "Pairing code", Modifier.fillMaxSize())
    }
}

// Quiet zone width in modules.
private fun quiet(plain: Boolean) = if (plain) 3 else 2

fun qrBitmap(text: String, plain: Boolean = false, sizePx: Int = 900): ImageBitmap {
    val matrix = Encoder.encode(text, ErrorCorrectionLevel.M, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")).matrix
    val n = matrix.width
    // Module size is kept as a float so the code spans the bitmap without rounding gaps. For
    // example, n = 25 with a 2-module quiet zone gives 900 / 29 ≈ 31.03 px.
    val u = sizePx / (n + 2 * quiet(plain)).toFloat()
    val img = ImageBitmap(sizePx, sizePx)
    val canvas = Canvas(img)
    canvas.drawRect(0f, 0f, sizePx.toFloat(), sizePx.toFloat(), Paint().apply { color = if (plain) Color.White else Palette.ground })

    // 28%-rounded module squares as one path; even-odd fill turns the nested
    // finder squares into rings.
    val modules = Path().apply { fillType = PathFillType.EvenOdd }
    val o = quiet(plain) * u
    // Shrinking each module by u/16 per side leaves a small gap between neighbours, about 1.9 px
    // at u ≈ 31.
    val inset = u / 16
    for (y in 0 until n) for (x in 0 until n) {
        // Finder cells are skipped here so they are added to the path only once, as nested
        // squares. Adding them twice would make the even-odd fill cancel the overlap.
        if (matrix[x, y].toInt() == 1 && !finder(n, x, y)) {
            modules.roundedRect(o + x * u + inset, o + y * u + inset,
                o + (x + 1) * u - inset, o + (y + 1) * u - inset, u * 0.28f)
        }
    }
    // The three finder origins are top-left, top-right and bottom-left, each a 7×7 block. This
    // matches the cells that finder() excludes.
    for ((ex, ey) in listOf(0 to 0, n - 7 to 0, 0 to n - 7)) {
        val left = o + ex * u; val top = o + ey * u
        modules.roundedRect(left, top, left + 7 * u, top + 7 * u, 7 * u * 0.36f)
        // Under even-odd fill the outer square minus this one leaves a one-module ring. The inner
        // square below then lands inside the hole and fills solid.
        modules.roundedRect(left + u, top + u, left + 6 * u, top + 6 * u, 5 * u * 0.29f)
        modules.roundedRect(left + 2 * u, top + 2 * u, left + 5 * u, top + 5 * u, 3 * u * 0.29f)
    }
    if (plain) {
        canvas.drawPath(modules, Paint().apply { isAntiAlias = true; color = Palette.ground })
    } else {
        // Blurred, translucent copy of the gradient ink behind the code as a glow.
        val lo = o + u / 2; val hi = o + (n - 0.5f) * u
        val halo = Paint().apply { isAntiAlias = true; shader = qrBitmapShader(lo, hi); alpha = 80 / 255f }
        // Blur radius converted to a sigma.
        halo.skiaPaint.maskFilter = MaskFilter.makeBlur(FilterBlurMode.NORMAL, u * 0.9f * 0.57735f + 0.5f)
        canvas.drawPath(modules, halo)
        canvas.drawPath(modules, Paint().apply { isAntiAlias = true; shader = qrBitmapShader(lo, hi) })
    }
    return img
}

/**
 * This is true for the three 7×7 corner blocks other than bottom-right.
 */
private fun finder(n: Int, x: Int, y: Int) = (x < 7 && y < 7) || (x >= n - 7 && y < 7) || (x < 7 && y >= n - 7)

private fun Path.roundedRect(l: Float, t: Float, r: Float, b: Float, rad: Float) =
    addRoundRect(RoundRect(l, t, r, b, CornerRadius(rad)))

private fun qrBitmapShader(a: Float, b: Float) = LinearGradientShader(
    Offset(a, a), Offset(b, b), listOf(Palette.deckA, Palette.playlist, Palette.deckB),
)
