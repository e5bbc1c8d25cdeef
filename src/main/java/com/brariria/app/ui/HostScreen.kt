package com.brariria.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.app.session.HostSession
import kotlinx.coroutines.delay

@Composable
private fun PairingSheet(session: HostSession) {
    // Stays null until the first invite arrives, so PairingCode shows its placeholder box until
    // then.
    var uri by remember { mutableStateOf<String?>(null) }
    val lanAddress by session.lanAddress.collectAsState()
    val joinCount by session.joinCount.collectAsState()

    // Issues a new invite every 30 seconds; restarts when the address or join count changes.
    LaunchedEffect(lanAddress, joinCount) {
        // The loop never exits on its own. It ends only when the effect is cancelled, either
        // because the sheet leaves composition or because a key changes, which immediately issues
        // a fresh invite.
        while (true) {
            uri = session.newInvite(null).toUri()
            delay(30_000)
        }
    }

    // No waiting text is passed, so the placeholder box is blank here.
    PairingCode(uri = uri) { pairingSheetContent(session) }
}

@Composable
fun PairingCode(
    uri: String?,
    waiting: String = "",
    notice: @Composable () -> Unit = {},
) {
    Column(
        modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        notice()
        Text("Add a device", color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Gap(16)
        if (uri == null) {
            // A square taking the same 0.85 width fraction as the QR below.
            Box(
                modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth(0.85f)
                    .aspectRatio(1f),
                contentAlignment = Alignment.Center,
            ) {
                Text(waiting, color = Palette.text3, fontSize = 14.sp)
            }
        } else {
            JoinQr(uri, androidx.compose.ui.Modifier.fillMaxWidth(0.85f))
        }
    }
}
