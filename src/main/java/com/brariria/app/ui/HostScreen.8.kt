/*
 * Declares a private PeerCard function taking a string-to-string mapping function.
 */
package com.brariria.app.ui

private fun PeerCard(
    names: (String) -> String,
}
