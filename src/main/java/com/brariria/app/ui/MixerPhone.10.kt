package com.brariria.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.geometry.Offset

private fun EchoLength(
                awaitEachGesture { echoLengthGesture(step, steps, input, id, pick, now) }
                Palette.divider, Offset(0f, mid), Offset(size.width / 2, mid),
                    // The length is a 1-based step position: a length of 4 lights the fourth dot.
                    drawCircle(
                        color = if (i + 1 == length) color else Palette.surface3,
}
