package com.brariria.app.library

import com.brariria.console.Account

/**
 * One of three states: signed out, waiting, or signed in with an account.
 */
sealed interface SignInState {
    data object SignedOut : SignInState

    /** Sign-in has begun and is not finished yet */
    data object Waiting : SignInState

    data class SignedIn(val account: Account) : SignInState
}
