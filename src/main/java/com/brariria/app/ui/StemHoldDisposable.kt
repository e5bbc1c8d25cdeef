package com.brariria.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.brariria.link.Role

/**
 * Frees the drag and the hold when the effect is disposed. The drag is only ended when it
 * belongs to this deck, source and slot; the hold is always ended.
 */
internal class StemHoldDisposable(
    private val drag: StemDrag,
    private val deck: Role,
    private val from: Role,
    private val slot: Int,
    private val hold: StemHold,
) : DisposableEffectResult {
    override fun dispose() {
        // Another deck, source or slot may own the drag by now, so ending it here would cut that
        // drag short.
        if (drag.isOf(deck, from, slot)) drag.end()
        // Always ended, so a disposed effect never leaves a hold behind.
        hold.end(deck, from, slot)
    }
}
