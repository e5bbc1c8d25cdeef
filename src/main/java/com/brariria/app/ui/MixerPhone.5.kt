package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.roundToInt

private fun Crossfader(
    var dragging by remember { mutableStateOf(false) }
    var intent by remember { mutableFloatStateOf(0f) }
    val nowCur by rememberUpdatedState(cur)
    // While dragging, the local intent is drawn, so the knob follows the finger before any new
    // value arrives.
    val shown = if (dragging) intent else cur // -1 = trái, +1 = phải
            .clip(RoundedCornerShape(10.dp)).background(Palette.Surface1)
        // Bên trái: các deck thuộc phía -1.
                    // Same 16dp knob width as the drawing, so pointer positions and knob positions
                    // share the same end limits.
                    val knob = 16.dp.toPx()
                    awaitEachGesture {
                        val d = awaitFirstDown(pass = PointerEventPass.Initial)
                        val downX = d.position.x
                        val horiz = viewConfiguration.touchSlop
                        var armed = false; var moved = false
                        fun decide(x: Float) {
                            // r is the pointer's fraction of the travel between the two
                            // knob-centre limits.
                            val r = (x - knob / 2) / (this.size.width - knob)
                            // Snapped to multiples of 0.5 and clamped, so a pointer past either
                            // end stays in range.
                            intent = (((r * 2 - 1) * 2).roundToInt() / 2f).coerceIn(-1f, 1f)
                        }

                        fun cancel() {
                            if (dragging) {
                                dragging = false
                            }; armed = false; moved = false
                        }

                        do {
                            val evt = awaitPointerEvent()
                            when (evt.type) {
                                PointerEventType.Move -> {
                                    if (!armed) {
                                        // Only the pointer that went down can arm the drag.
                                        val ch = evt.changes.firstOrNull { it.id == d.id } ?: continue
                                        val adx = abs(ch.position.x - downX); val ady = abs(ch.position.y - d.position.y)
                                        when {
                                            // Mostly vertical motion past VSCROLL_SLOP abandons
                                            // the gesture unconsumed, leaving it to a parent
                                            // scroll.
                                            ady > VSCROLL_SLOP && ady > adx -> {
                                                cancel(); break
                                            }

                                            adx > horiz -> {
                                                armed = true
                                            }

                                            else -> continue
                                        }
                                        // Consumed only once armed, so earlier moves still reach
                                        // scrolling parents.
                                        ch.consume()
                                        if (!dragging) {
                                            dragging = true; intent = nowCur; decide(ch.position.x); moved = true
                                        }
                                    } else if (dragging) {
                                        evt.changes.firstOrNull()?.let { decide(it.position.x) }
                                        evt.changes.forEach { it.consume() }
                                    }
                                }

                                PointerEventType.Release -> {
                                    // One setControl per gesture, on release; moves only change
                                    // the local intent. Afterwards the knob shows cur again until
                                    // values carries the new setting.
                                    if (armed && dragging && moved) {
                                        Hz.sendNow(input.setControl(cfId, intent))
                                    }; dragging = false; break
                                }

                                // Exit or Unknown drops the drag without sending anything.
                                PointerEventType.Exit, PointerEventType.Unknown -> {
                                    cancel(); break
                                }

                                else -> {}
                            }
                        } while (true)
                    }
                }
        ) {
            val off = 16.dp.toPx() / 2
            val left = off; val right = size.width - off; val cy = size.height / 2
            val span = right - left
            // Rãnh mỏng và hai đầu tròn.
            val trackH = 10f; val r = trackH / 2f; val ty = cy - trackH / 2f
            val gap = 0f
            val trackEnd = right - r
            val center = size.width / 2f
            // Width reduces to trackEnd - left; with a 216px canvas: left 8, r 5, trackEnd 203,
            // width 195.
            drawRoundRect(
                Palette.Surface3,
                topLeft = Offset(left, ty),
                size = Size(left - gap - left + trackEnd - left, trackH),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(r)
            )
            fun disc(cx: Float, c: Color) {
                drawCircle(c, r, Offset(cx, cy))
                drawCircle(Color.White.copy(alpha = 0.18f), r * 0.55f, Offset(cx - r * 0.2f, cy - r * 0.2f))
            }

            drawRoundRect(Palette.Mute, Offset(left, ty), Size(0f, trackH), androidx.compose.ui.geometry.CornerRadius(r))
            disc(left, Palette.Mute)
            drawRoundRect(Palette.Solo, Offset(right - r, ty), Size(0f, trackH), androidx.compose.ui.geometry.CornerRadius(r))
            disc(right, Palette.Solo)
            // Vòng nút: tròn rỗng.
            val kr = 11f; val kc = center + shown * (span / 2f)
            drawCircle(
                androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.35f),
                kr * 1.6f,
                Offset(kc - 2f, cy + 3f)
            )
            drawCircle(Palette.AccentBright, kr, Offset(kc, cy))
            drawCircle(
                androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.45f),
                kr,
                Offset(kc, cy),
                style = Stroke(width = 2.2f)
            )
            drawCircle(Palette.Surface1, kr * 0.6f, Offset(kc, cy))
        }
        Letters(crossfaderSide(four, setDecks, channels, values, 1f))
    }
}
