package com.brariria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.dp
import com.brariria.link.Control
import com.brariria.link.Role
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Echo pads: length down/up arrows around the on/off pad, followed by the echo level control.
@Composable
private fun EchoControls(deck: Role, values: Map<Int, Float>, input: Input, color: Color) {
    val on = Control.echo(deck, 0)
    val lengthId = Control.echo(deck, 1)
    // Any value at or above 0.5 counts as on, and no value counts as off.
    val lit = (values[on] ?: 0f) >= 0.5f
    // With no value yet, the length is 4. Fractional values are truncated.
    val length = (values[lengthId] ?: 4f).toInt()
    val litNow by rememberUpdatedState(lit)
    val scope = rememberCoroutineScope()
    val longPress = LocalViewConfiguration.current.longPressTimeoutMillis
    var hold by remember { mutableStateOf<Job?>(null) }
    var wasOn by remember { mutableStateOf(false) }
    var holding by remember { mutableStateOf(false) }
    val booth = LocalBooth.current
    val arrow = if (booth) 26.dp else 36.dp
    val padHeight = if (booth) 36 else 44
    Column(verticalArrangement = Arrangement.spacedBy(if (booth) 8.dp else 0.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(if (booth) 4.dp else 6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Pad(
                "\u25c0",
                color,
                Modifier.width(arrow),
                padHeight,
                fontSize = if (booth) 11 else 12,
                onPress = { down -> if (down) input.send(lengthId, (length - 1).toFloat()) },
            )
            Pad(
                "${fxLabel(echoKind(deck, values))} ${Control.echoLabel(length)}",
                color,
                Modifier.weight(1f),
                padHeight,
                lit,
                fontSize = if (booth) 12 else 14,
                onCancel = {
                    hold?.cancel()
                    hold = null
                    input.send(on, if (wasOn) 1f else 0f)
                },
                // A long press makes the pad momentary; a short tap toggles it.
                onPress = { down ->
                    if (down) {
                        // Reads litNow rather than lit, because this lambda can outlive the
                        // composition that created it and lit would then be stale.
                        wasOn = litNow
                        holding = false
                        if (!wasOn) input.send(on, 1f)
                        // If the pad is still down when the long-press timeout ends, it counts as
                        // a hold. Release then always switches echo off, making the pad momentary.
                        hold = scope.launch {
                            delay(longPress)
                            holding = true
                        }
                    } else {
                        hold?.cancel()
                        hold = null
                        // A short tap on a dark pad leaves echo on, because it was switched on at
                        // press. A tap on a lit pad, or any hold, switches it off.
                        if (holding || wasOn) input.send(on, 0f)
                        holding = false
                    }
                },
            )
            Pad(
                "\u25b6",
                color,
                Modifier.width(arrow),
                padHeight,
                fontSize = if (booth) 11 else 12,
                onPress = { down -> if (down) input.send(lengthId, (length + 1).toFloat()) },
            )
        }
        val level: @Composable () -> Unit = {
            val levelId = Control.echo(deck, 2)
            Slider(
                value = values[levelId] ?: 0f,
                onValueChange = { input.send(levelId, it) },
                colors = SliderDefaults.colors(thumbColor = color, activeTrackColor = color),
            )
        }
        if (booth) {
            SliderRow("Level", compact = true, content = level)
        } else {
            level()
        }
    }
}
