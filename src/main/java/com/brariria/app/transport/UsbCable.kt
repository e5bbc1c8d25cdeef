package com.brariria.app.transport

import com.brariria.link.Invite

/**
 * The USB cable where it is not supported: it is never connected, has no
 * MAC set, and never answers an invite.
 */
object UsbCable {
    /**
     * Fixed at false; nothing here ever connects.
     */
    val connected: Boolean
        get() = false

    val macSet: ByteArray?
        get() = null

    fun sessionChanged() {}

    var onHostInvite: ((Invite) -> Unit)? = null

    /**
     * Never called here; only stored for callers that assign it.
     */
    var inviteFor: ((String, (Boolean, String?) -> Unit) -> Boolean)? = null

    /** Always false: there is no cable to answer an invite on. */
    fun answerInMacSet(setId: ByteArray): Boolean = false
}
