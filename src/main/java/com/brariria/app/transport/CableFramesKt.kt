@file:JvmName("CableFramesKt")

package com.brariria.app.transport

import com.brariria.link.Invite
import com.brariria.link.JoinState

/** What to do with an incoming invite. */
fun hostInviteAction(invite: Invite?, hosting: Boolean, joinedSet: ByteArray?): HostInviteAction {
    // A host never acts on invites, and a null invite is ignored.
    if (invite == null || hosting) return HostInviteAction.IGNORE
    if (joinedSet == null) return HostInviteAction.JOIN
    // Already in a set: only an invite for that same set is attached, others are ignored.
    return if (joinedSet.contentEquals(invite.setId)) HostInviteAction.ATTACH
    else HostInviteAction.IGNORE
}

/** Whether the set carried on the cable matches the joined set. */
fun cableCarriesSet(macSet: ByteArray?, joinedSet: ByteArray): Boolean =
    macSet != null && macSet.contentEquals(joinedSet)

/** How to answer on the cable for the given join state. */
fun cableAnswer(state: JoinState, joinedSet: ByteArray, macSet: ByteArray?): CableAnswer = when (state) {
    // Finished or failed joins stay idle on the cable whatever set it carries.
    JoinState.DENIED, JoinState.ENDED, JoinState.LOST -> CableAnswer.IDLE
    else -> if (cableCarriesSet(macSet, joinedSet)) CableAnswer.MAC_SET else CableAnswer.ASK_HOST
}
