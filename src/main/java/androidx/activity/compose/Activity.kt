package androidx.activity.compose

import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

/**
 * Back handling is a no-op on this platform.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    // no-op on this platform
}

/**
 * Returns a launcher that resolves every request immediately through the contract's
 * [ActivityResultContract.grant] and passes the result to the latest [onResult].
 */
@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    // Keeping the callback in updated state lets a recomposition with a new lambda reach the
    // launcher without rebuilding it.
    val current = rememberUpdatedState(onResult)
    // Keyed only on the contract, so the same launcher instance survives recompositions until the
    // contract object changes.
    return remember(contract) {
        ManagedActivityResultLauncher(contract) { current.value }
    }
}
