package com.brariria.app.ui

import androidx.compose.runtime.DisposableEffectResult

import com.brariria.link.Role

/**
 * Unregisters one deck part as a drop target when its effect leaves composition.
 */
internal class LoadTargetDisposable(private val deck: Role, private val part: Int) : DisposableEffectResult {
    override fun dispose() {
        LoadDrag.targets.remove(deck to part)
    }
}
