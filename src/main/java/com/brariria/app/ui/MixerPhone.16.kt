package com.brariria.app.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.unit.dp
import com.brariria.link.Control

private fun BoxWithConstraintsScope.KnobsContent(
                Knob(id, values, input, color, knob, true, 0f, ::knobText)
            Knob(Control.echo(deck, 2), values, input, color, 40.dp, false, 0.5f, ::knobText)
            KnobLabel("LEVEL", Palette.text3)
        }
    }
}
