package com.brariria.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.collections.dropLast
import kotlin.ranges.coerceAtLeast

/** Byte count as "<number> <unit>" text. */
private fun sized(bytes: Long): String {
    // For example, 1_500_000 bytes gives "2 MB", because the MB value is rounded half up, and
    // 2_340_000_000 bytes gives "2.34 GB".
    val (n, unit) = size(bytes)
    return "$n $unit"
}

/** Byte count in decimal MB/GB, unit split returned separately for styling. */
private fun size(bytes: Long): Pair<String, String> = if (bytes < 1_000_000_000L) {
    ((bytes + 500_000) / 1_000_000).toString() to "MB"
} else {
    "%.2f".format(bytes.toDouble() / 1_000_000_000L) to "GB"
}

@Composable
private fun BackGlyph() {
    Canvas(Modifier.size(22.dp)) {
        val s = size.minDimension; val cx = size.width / 2f; val cy = size.height / 2f
        val stroke = Stroke(width = 2f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        drawLine(Palette.text, Offset(cx + s * 0.18f, cy), Offset(cx - s * 0.18f, cy), strokeWidth = stroke.width, cap = StrokeCap.Round)
        val p = Path().apply {
            moveTo(cx - s * 0.22f, cy); lineTo(cx - s * 0.06f, cy - s * 0.18f)
            moveTo(cx - s * 0.22f, cy); lineTo(cx - s * 0.06f, cy + s * 0.18f)
        }
        drawPath(p, Palette.text, style = stroke)
    }
}

@Composable
fun GearGlyph(color: Color = Palette.text2) {
    Canvas(Modifier.size(22.dp)) {
        val s = size.minDimension; val cx = size.width / 2f; val cy = size.height / 2f
        val r = s * 0.30f
        val stroke = Stroke(width = 1.8f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        val teeth = 8
        for (i in 0 until teeth) {
            val a = (i * (360f / teeth)).toFloat(); val rad = Math.toRadians(a.toDouble())
            drawLine(
                color,
                Offset(cx + (r * 0.72f) * kotlin.math.cos(rad).toFloat(), cy + (r * 0.72f) * kotlin.math.sin(rad).toFloat()),
                Offset(cx + (r * 1.05f) * kotlin.math.cos(rad).toFloat(), cy + (r * 1.05f) * kotlin.math.sin(rad).toFloat()),
                strokeWidth = stroke.width, cap = StrokeCap.Round
            )
        }
        // The rim radius equals the inner end of the teeth, so the teeth start on the rim.
        drawCircle(color, radius = r * 0.72f, center = Offset(cx, cy), style = stroke)
        drawCircle(color, radius = r * 0.28f, center = Offset(cx, cy), style = stroke)
    }
}

@Composable
private fun Limit(limitGb: Int, over: Boolean) {
    // A limit of 0 means unlimited, so `over` has no effect here.
    if (limitGb == 0) {
        Text("Unlimited", color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    } else {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                limitGb.toString(), color = if (over) Palette.clip else Palette.text,
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace
            )
            Text(" GB", color = Palette.text2, fontSize = 14.sp, modifier = Modifier.padding(bottom = 1.dp))
        }
    }
}

/** Position (0..1) of a byte count on the stop scale, interpolated linearly between
 *  neighbouring stops; the last stop is left out of the interpolation. */
private fun bytesAt(stops: List<Int>, bytes: Long): Float {
    val gb = bytes.toDouble() / 1_000_000_000L
    // The last stop is never a target for interpolation, so anything above the second-to-last stop
    // maps to 0.85.
    val idx = stops.dropLast(1)
    if (gb <= 0) return 0f
    // idx[i-1] < gb <= idx[i] holds here, so the divisor below is never zero. For example, stops
    // [5, 10, 20, x] place 7.5 GB at 0.283 + (0.567 - 0.283) * 0.5 ≈ 0.425.
    val i = idx.indexOfFirst { it >= gb }
    // Above every interpolated stop, or with a single stop, the position is clamped to 0.85.
    if (i < 0) return 0.85f
    // The first segment runs from 0 GB at position 0 up to the first stop.
    if (i == 0) return (stopAt(0, stops.size) * gb / idx[0].toDouble()).toFloat()
    val t = (gb - idx[i - 1].toDouble()) / (idx[i] - idx[i - 1])
    return stopAt(i - 1, stops.size) + (stopAt(i, stops.size) - stopAt(i - 1, stops.size)) * t.toFloat()
}

// The last stop sits at 0.94; the others are spread evenly up to 0.85.
private inline fun stopAt(i: Int, n: Int) =
    if (i == n - 1) 0.94f else 0.85f * (i + 1).toFloat() / (n - 1).coerceAtLeast(1)
