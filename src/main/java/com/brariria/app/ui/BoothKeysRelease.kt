package com.brariria.app.ui

import androidx.compose.runtime.DisposableEffectResult

class BoothKeysRelease(private val keys: KeyTarget) : DisposableEffectResult {
    override fun dispose() {
        BoothKeys.releaseAll()
        // Clears the target only if it is still this one, so a newer target set meanwhile is kept.
        if (BoothKeys.target == keys) BoothKeys.target = null
    }
}
