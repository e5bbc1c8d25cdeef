/*
 * These are the outcomes hostInviteAction picks for an incoming invite.
 */
package com.brariria.app.transport

enum class HostInviteAction {
    JOIN,
    ATTACH,
    IGNORE,
}
