package com.brariria.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp
import com.brariria.link.Role
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun levelsToggleSemantics(on: Boolean, toggle: State<() -> Unit>, receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = if (on) "Hide stem levels" else "Stem levels"
    receiver.role = androidx.compose.ui.semantics.Role.Button
    receiver.onClick { levelsToggleAction(toggle).invoke(); true }
}

// Three slider tracks with their knobs, laid out on a 20-unit grid.
private fun DrawScope.levelsToggleCanvas(color: Color) {
    // With width 40, u = 2, so tracks run from y = 4 to y = 36.
    val u = size.width / 20
    listOf(4f to 13f, 10f to 6f, 16f to 11f).forEach { (x, knob) ->
        drawLine(color, Offset(x * u, 2 * u), Offset(x * u, 18 * u), 1.6f * u, cap = StrokeCap.Round)
        drawLine(color, Offset((x - 2.5f) * u, knob * u), Offset((x + 2.5f) * u, knob * u),
            2.2f * u, cap = StrokeCap.Round)
    }
}

private fun echoButtonRelease(
    input: Input, on: Int, hold: MutableState<Job?>, wasOn: MutableState<Boolean>,
) {
    echoButtonHoldJob(hold)?.cancel()
    // Sends 0f only when the press itself sent 2f.
    if (!echoButtonWasOn(wasOn)) input(on, 0f, true)
}

private fun echoButtonPress(
        setEchoButtonWasOn(wasOn, echoButtonLit(litNow))
        setEchoButtonHolding(holding, false)
        if (!echoButtonWasOn(wasOn)) input(on, 2f, true)
        hold.let {
            // holding turns true only if release has not cancelled this job within longPress.
            setEchoButtonHoldJob(it, scope.launch {
                delay(longPress)
                setEchoButtonHolding(holding, true)
            })
        }
    } else {
        echoButtonHoldJob(hold)?.cancel()
            on, if (echoButtonHolding(holding) || echoButtonWasOn(wasOn)) 0f else 1f, true
        )
    }
}

private fun DrawScope.echoLengthBaseDraw() {
    val r = 1.2f.dp.toPx()
    // Centres are inset by r so each dot stays inside the bounds.
    listOf(r, size.width - r).forEach { x ->
        listOf(r, size.height - r).forEach { y ->
            drawCircle(Palette.text3, r, Offset(x, y))
        }
    }
}

private fun DrawScope.echoLengthTickDraw(steps: Int, length: Int, color: Color) {
    repeat(steps) { i ->
        val w = 7.dp.toPx()
        // Ticks sit 7dp apart from a 2dp inset, e.g. i = 2 gives x = 16dp; the tick at index
        // length becomes a 3dp slit.
        val x = i * w + 2.dp.toPx()
        if (i == length) {
            val slit = 3.dp.toPx()
            drawRoundRect(
                color, topLeft = Offset(x - slit / 2, 0f),
                size = Size(slit, size.height), cornerRadius = CornerRadius(1.dp.toPx())
            )
        } else {
            drawCircle(Palette.text3, 1.2f.dp.toPx(), Offset(x, size.height / 2))
        }
}
