package com.brariria.app.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

private fun SettingsScreenContent(
    // Null keeps the dialog closed; 0 or 2 opens it with that value.
    var confirming by remember { mutableStateOf<Int?>(null) }
                // With total 9.5 GB, extra 0.8 GB and a shown limit of 10, 10.3e9 exceeds 10e9, so
                // the dialog gets 2 instead of 0.
                when {
                    // already lossless: nothing to confirm
                    lossless -> confirming = null
                    // switching would push the library past the shown limit
                    overStem -> confirming = 2
                    else -> confirming = 0
                }
            }
        }
        confirming?.let {
            // Both confirm and dismiss close the dialog; only confirm switches to lossless.
            LosslessDialog(it, onOk = { confirming = null; onLossless(true) }) { confirming = null }

}
