// Stand-in for the camera QR scanner of the Scan screen: this build has no camera capture, so
// it shows an empty viewfinder that never finds a code and points at the link field below.
package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A square viewfinder; [onResult] would get each decoded code, and with no camera it never runs. */
@Composable
fun CameraScanner(modifier: Modifier = Modifier, onResult: (String) -> Unit) {
    Box(
        modifier.aspectRatio(1f).clip(RoundedCornerShape(12.dp)).background(Palette.surface1),
        contentAlignment = Alignment.Center,
    ) {
        Text("No camera. Paste the link below.", color = Palette.text3, fontSize = 14.sp)
    }
}
