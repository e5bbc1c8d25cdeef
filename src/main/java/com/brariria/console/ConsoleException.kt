package com.brariria.console

import java.io.IOException

/** The console answered with [status]. */
class ConsoleException(val status: Int, message: String) : IOException(message) {
    /** The token is no longer accepted. */
    val signedOut: Boolean get() = status == 401
}
