/*
 * Each launch resolves synchronously: the contract maps the input, and the callback fetched at
 * that moment receives the output.
 */
package androidx.activity.compose

import androidx.activity.result.contract.ActivityResultContract

class ManagedActivityResultLauncher<I, O>(
    private val contract: ActivityResultContract<I, O>,
    private val result: () -> ((O) -> Unit),
) {
    fun launch(input: I) = result()(contract.grant(input))
}
