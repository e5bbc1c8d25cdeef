/*
 * Hosts LosslessDialogContent inside a Compose Dialog, forwarding the cleared count and both
 * callbacks.
 */
package com.brariria.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Dialog

@Composable
private fun LosslessDialog(cleared: Int, onOk: () -> Unit, onCancel: () -> Unit) {
    // A back press or outside tap dismisses through onCancel.
    Dialog(onDismissRequest = onCancel) {
        LosslessDialogContent(cleared, onCancel, onOk)
    }
}
