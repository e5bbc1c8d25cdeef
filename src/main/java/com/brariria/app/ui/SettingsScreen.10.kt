package com.brariria.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

// "Layout" section: the segment picker switches between phone and desktop layout.
@Composable
private fun Settings(
    desktop: Boolean, onDesktop: (Boolean) -> Unit,
) {
    Column {
        Text("Layout", color = Palette.text, fontSize = 15.sp)
        Gap(8)
        // Index 1 stands for "Desktop" both in the selection and in the callback, so reordering
        // the labels inverts the setting.
        Segments(listOf("Phone", "Desktop"), if (desktop) 1 else 0, Modifier.fillMaxWidth(), Sora) { onDesktop(it == 1) }

    }
}
