/*
 * Keeps one shared row-scoped lambda that shows the restart-to-update label text.
 */
package com.brariria.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val restartLabelLambda: @Composable RowScope.() -> Unit = {
    ToolText("Restart to update")
}
