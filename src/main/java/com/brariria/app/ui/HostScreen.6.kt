package com.brariria.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp

import com.brariria.app.AppState

private fun HostHeaderRow(
        Badge("Host", Palette.Text)
            color = Palette.Text2,
                color = Palette.Text2,
            Icon(Icons.Filled.GraphicEq, "Sound", tint = Palette.Text)
        }
        IconButton(onClick = { showPairing.value = true }) {
            Icon(Icons.Filled.QrCode, "Pairing", tint = Palette.Text)
        }
        IconButton(onClick = { AppState.settingsOpen = true }) {
            Icon(Icons.Filled.Settings, "Settings", tint = Palette.Text)
            Text("End set", color = Palette.Record, fontSize = 15.sp)
        }
    }
}
