package com.brariria.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.dp
import com.brariria.link.Control
import com.brariria.link.Role

// Echo pad for a deck: lights from the echo value, tracks press and hold state.
@Composable
private fun EchoButton(deck: Role, values: Map<Int, Float>, input: Input, color: Color) {
    val on = Control.echo(deck, 0)
    // A missing value counts as 0, so the pad stays unlit until the echo value arrives.
    val v = values[on] ?: 0f
    val lit = v >= 0.5f

    // The remembered release handler reads lit through this state, so it sees the value at release
    // time rather than the one from when it was built.
    val litNow = rememberUpdatedState(lit)
    val scope = rememberCoroutineScope()
    val longPressMs = LocalViewConfiguration.current.longPressTimeoutMillis
    // Kept in remember so the timer and press flags survive recompositions between press and
    // release.
    val timerJob = remember { mutableStateOf<Any?>(null) }
    val wasOnBefore = remember { mutableStateOf(false) }
    val didLongPress = remember { mutableStateOf(false) }

    // Values of 1.5 or more also draw a border; values from 0.5 up to 1.5 only light the pad.
    Box(modifier = Modifier.fillMaxWidth().then(if (v >= 1.5f) Modifier.border(2.dp, Palette.text, RoundedCornerShape(8.dp)) else Modifier), contentAlignment = Alignment.TopStart) {
        Pad(
            fxLabel(echoKind(deck, values)),
            color,
            Modifier.fillMaxWidth(),
            height = 48,
            lit = lit,
            on = 14,
            onDown = remember(input, on) { { echoPressAction(input, on, timerJob, wasOnBefore) } },
            onUp = remember(litNow, input, on, scope, longPressMs) { { isDown -> echoReleaseAction(input, on, scope, litNow, wasOnBefore, didLongPress, longPressMs, timerJob, isDown) } },
        )
    }
}
