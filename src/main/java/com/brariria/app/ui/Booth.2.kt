package com.brariria.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalFocusManager
import com.brariria.link.Role

@Composable
fun Booth(
    toolbar: @Composable RowScope.() -> Unit,
    notices: @Composable () -> Unit,
    playlist: @Composable () -> Unit,
    strip: @Composable (Role) -> Unit,
    keys: KeyTarget,
    paused: Boolean,
    onPause: (Boolean) -> Unit,
    recording: Boolean,
    onRecord: (Boolean) -> Unit,
    page: @Composable (Role) -> Unit,
) {
    val shown = BoothShown.shown
    // Held at this level so it outlives recompositions of the strip content.
    val saved = rememberSaveableStateHolder()
    // Origin of this content, updated on each layout pass.
    val origin = remember { mutableStateOf(Offset.Zero) }
    val focus = LocalFocusManager.current
    // Restarts whenever the key target changes.
    DisposableEffect(keys) { focusEffect(keys, focus, this) }
    Box(Modifier.fillMaxSize()
        .onGloballyPositioned { coordinates -> recordOrigin(origin, coordinates) }
        .pointerInput(Unit, remember(focus) {
            PointerInputEventHandler { awaitPointerEventScope { boothPointer(focus, origin) } }
        })
    ) {
        Column(Modifier.fillMaxSize()) {
            BoothToolbar(
                paused = paused, onPause = onPause,
                recording = recording, onRecord = onRecord, content = toolbar,
            )
            // Weight 1 gives the strip all the height left after the toolbar.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                stripContent(shown, strip, saved, page, notices, playlist, this)
            }
        }
        // Drawn after the column so it sits above the toolbar and strip; reading the origin here
        // recomposes it whenever the layout moves.
        LoadDragLayer(readOrigin(origin))
        HelpTipLayer()
    }
}
