/*
 * Static composition locals with defaults used when nothing provides them: the app context, a Unit
 * view and a 400 by 800 dp screen.
 */
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext: ProvidableCompositionLocal<Context> =
    staticCompositionLocalOf { Context.app }

val LocalView: ProvidableCompositionLocal<Any> = staticCompositionLocalOf { Unit }

val LocalConfiguration: ProvidableCompositionLocal<Configuration> =
    staticCompositionLocalOf { Configuration(screenWidthDp = 400, screenHeightDp = 800) }
