/*
 * Sets the accessibility role on a Compose semantics node.
 */
package com.brariria.app.ui

import androidx.compose.runtime.State
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role

private fun SemanticsPropertyReceiver.levelsToggleSemantics(on: Boolean, toggle: State<() -> Unit>, semanticsReceiver: SemanticsPropertyReceiver) {
    // Role.Button makes screen readers announce the node as a button.
    role = Role.Button
}
