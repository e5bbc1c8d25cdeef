package com.brariria.app.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.brariria.link.Role

private fun EchoButton(deck: Role, values: Map<Int, Float>, input: Input, color: Color) {

    val timerJob = remember { mutableStateOf<Any?>(null) }

            on = 14,
            onDown = remember(input, on) { { echoPressAction(input, on, timerJob, wasOnBefore) } },
            onUp = remember(litNow, input, on, scope, longPressMs) { { isDown -> echoReleaseAction(input, on, scope, litNow, wasOnBefore, didLongPress, longPressMs, timerJob, isDown) } },
        )
    }
}
