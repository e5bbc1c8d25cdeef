package com.brariria.app.transport

import com.brariria.link.LinkKind

/**
 * One way a byte gets to the other device.
 */
abstract class Transport(val kind: LinkKind) {
    /** The lane's current state, as shown to the user. */
    @Volatile
    var status: String = "Starting"
        /**
         * Only the transport itself sets its status; others read it from any thread.
         */
        protected set

    /** Whether this lane is supported; subclasses may clear it. */
    @Volatile
    var supported: Boolean = true
        /**
         * Cleared by a transport that cannot run on this device.
         */
        protected set

    /** What to show for this lane; by default the plain [status]. */
    open fun shownStatus(up: Boolean): String = status

    abstract fun start()

    abstract fun stop()
}
