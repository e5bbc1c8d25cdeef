/*
 * Styles a selectable choice's background and text colors from its on and pressed state.
 */
package com.brariria.app.ui

import androidx.compose.foundation.background

/**
 * Being on outranks being pressed, so a pressed choice that is on keeps the given color.
 */
private fun Choice(
            .background(if (on) color else if (pressed) Palette.Surface3 else Palette.Surface2)
            color = if (on) Palette.OnAccent else Palette.Text2,
}
