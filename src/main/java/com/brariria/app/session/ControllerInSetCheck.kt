package com.brariria.app.session

/** Whether a controlling peer is still in the set. */
private class ControllerInSetCheck(private val host: HostSession) : () -> Boolean {
    /**
     * Asks the host each time it is called, so the answer is never cached.
     */
    override fun invoke(): Boolean = host.controllerInSet()
}
