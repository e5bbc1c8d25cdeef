package com.brariria.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brariria.link.BeatFx
import com.brariria.link.Control

private fun FxSheet(
        val tap = Control.echo(deck, 0)
        // echoKind clamps to the NAMES range, so selected always matches one of the options built
        // from those same indices.
        val kind = echoKind(deck, values)
        Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp).padding(bottom = 12.dp)) {
            Dim("$title FX", color = Palette.text, modifier = Modifier.padding(start = 4.dp, bottom = 6.dp))
            // The kinds scroll as a unit with the length, so a short screen doesn't clip them.
            Column(
                Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
            ) {
                // Kinds with a tap mode get an accent slot.
                SegmentedRow(
                    options = BeatFx.NAMES.indices.map { fxLabel(it) }, selected = kind,
                    accentSlot = when (BeatFx.tapModeOf(kind)) { 1 -> 0; 2 -> 1; 3 -> 2; else -> -1 },
                ) {
                    input.tap(tap, it.toFloat())
                }
                Spacer(Modifier.height(10.dp))
                SegmentedRow(options = BeatFx.GRID.map { Skin.fmt2(it) }, selected = BeatFx.gridIndex()) {
                    input.tap(Control.echo(deck, 3), it.toFloat())
                }
            }
        }
    }
}
