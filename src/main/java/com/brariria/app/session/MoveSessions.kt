package com.brariria.app.session

import com.brariria.link.Role

/**
 * Holds the active [HostSession] and [JoinSession]; whichever isn't live is `null`.
 */
interface MoveSessions {
    /**
     * At most one of host and join is non-null at a time.
     */
    val host: HostSession?
    val join: JoinSession?
    fun role(): Role
    fun hosting(h: HostSession)
    fun joined(j: JoinSession)
    /** Called after a swap. */
    fun swapped(j: JoinSession)
}
