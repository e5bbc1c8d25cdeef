package com.brariria.app.session

/** Waits for the move's hosting answer. */
private class HostingAwaiter(private val move: HostSession.Move) {
    /**
     * Suspends until the move's hosting answer is completed.
     */
    suspend operator fun invoke(): String = move.hosting.await()
}
