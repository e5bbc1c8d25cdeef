package com.brariria.app

import androidx.compose.ui.input.key.KeyEvent
import com.brariria.app.ui.BoothKeys

/** The root's key handler: passes key events to the booth's shortcuts. */
internal object MainKeyHandler : (KeyEvent) -> Boolean {
    /**
     * Returns whether a booth shortcut consumed the event.
     */
    override fun invoke(event: KeyEvent) = BoothKeys.handle(event)
}
