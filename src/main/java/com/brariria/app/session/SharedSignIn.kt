/*
 * Keeps sign-in data as flat serializable fields and converts it back on demand.
 */
package com.brariria.app.session

import com.brariria.console.Account
import com.brariria.console.SignIn
import kotlinx.serialization.Serializable

/** Serializable mirror of [SignIn]. */
@Serializable
data class SharedSignIn(
    val token: String,
    val expiresAt: Long,
    val name: String,
    val email: String,
) {
    /**
     * Regroups name and email into an Account; token and expiresAt pass through.
     */
    fun toSignIn() = SignIn(token, expiresAt, Account(name, email))
}
