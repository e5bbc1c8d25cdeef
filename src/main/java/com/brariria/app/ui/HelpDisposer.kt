package com.brariria.app.ui

import androidx.compose.runtime.DisposableEffectResult

/** `DisposableEffect` result that withdraws this target's tip when it leaves the composition. */
internal class HelpDisposer(private val key: Any?) : DisposableEffectResult {
    /**
     * Hides by key, so a tip now owned by another target is presumably left in place.
     */
    override fun dispose() = HelpTip.hide(key)
}
