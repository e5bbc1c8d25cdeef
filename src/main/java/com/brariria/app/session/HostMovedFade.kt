package com.brariria.app.session

import com.brariria.link.systemMicros

import kotlinx.coroutines.delay

// Waits (at most ~8 s) until a new deck is scheduled to play, then fades the guest audio and
// the host out over 2 s and stops the host.
internal class HostMovedFade(
    private val audio: GuestAudio,
    private val host: HostSession,
    private val moves: Moves,
) {
    suspend fun run() {
        // 8 s in nanoseconds; after it the fade starts even if no deck is scheduled.
        val deadline = System.nanoTime() + 8_000_000_000L
        while (System.nanoTime() < deadline &&
            // Wait until the newest deck starts at least 100 ms from now.
            audio.newestPlayAt < systemMicros() + 100_000L
        ) {
            delay(50)
        }
        audio.fade(1.0f, 2.0)
        host.fadeOut(2.0)
        // 2.5 s covers the 2 s fade with margin before the host is stopped.
        delay(2500) // let the fade finish
        // Post to the loop; only stop the host if it is still in the outgoing set.
        moves.post {
            // remove returns false if the host was already taken out, so stop runs at most once.
            if (moves.keptAlive.remove(host)) host.stop()
        }
    }
}
