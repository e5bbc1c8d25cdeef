package com.brariria.app.session

/** Shuts down the session's links. */
private class JoinSessionShutdown(private val session: JoinSession) {
    /**
     * Suspends until the session's links are shut down.
     */
    suspend operator fun invoke() = session.shutDownLinks()
}
