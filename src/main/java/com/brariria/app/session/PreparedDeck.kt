package com.brariria.app.session

import com.brariria.app.audio.NativeEngine

/** Un brano preparato nell'engine nativo, identificato da `handle`. */
class PreparedDeck(val want: PrepareDeck, val handle: Long) {
    /**
     * Releases the native resource behind this handle through NativeEngine.
     */
    fun release() {
        NativeEngine.release(handle)
    }
}
