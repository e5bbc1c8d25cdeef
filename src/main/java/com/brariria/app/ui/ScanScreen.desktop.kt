/*
 * Lets the user join a set in the given role by turning scanned or pasted text into an invite.
 * Camera results and field edits both go through join, which tries two parsers and either starts
 * the join through AppState or shows an error line.
 */
package com.brariria.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.app.AppState
import com.brariria.app.Screen
import com.brariria.link.Invite
import com.brariria.link.Role

/** Desktop pairing: scan the DJ's pairing code with the camera or paste the pairing link. */
@Composable
fun ScanScreen(role: Role) {
    // Error text under the field; null hides it, and any edit to the field clears it.
    val message = remember { mutableStateOf<String?>(null) }
    val link = remember { mutableStateOf("") }

    // Returns whether the text parsed as an invite; the text field ignores this result.
    fun join(text: String): Boolean {
        // Both parsers get the trimmed text, so stray whitespace from a paste is harmless;
        // parseLink runs only when parse returns null.
        val invite = (Invite.parse(text.trim()) ?: Invite.parseLink(text.trim()))
        if (invite == null) {
            message.value = "That isn't a Tessera pairing code."
            return false
        }
        // On success this screen does not set AppState.screen itself.
        AppState.startJoin(invite, role)
        return true
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Join a set", color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            // The weighted empty box pushes Back to the row's right edge.
            Box(Modifier.weight(1f))
            TextButton(onClick = { AppState.screen = Screen.Home }) { Text("Back") }
        }
        Gap(16)
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // Camera scanner: each decoded code is tried as an invite.
            CameraScanner(modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth(), onResult = { join(it) })
            Gap(20)
            // Text containing '#', such as a link ending in #code, is tried at once. Other text is
            // only stored, and no button submits it.
            OutlinedTextField(
                value = link.value,
                onValueChange = {
                    link.value = it
                    message.value = null
                    // Join as soon as a pasted link looks like a complete code.
                    if ("#" in it) join(it)
                },
                modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth(),
                label = { Text("Paste the DJ's pairing link + #code") },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Palette.text,
                    unfocusedTextColor = Palette.text,
                ),
            )
            // Shown only while message is non-null, with a 12 dp gap above.
            message.value?.let {
                Gap(12)
                Text(it, color = Palette.text2, fontSize = 15.sp)
            }
        }
    }
}
