/*
 * Subclasses turn a launch input straight into its result, with no intermediate request.
 */
package androidx.activity.result.contract

abstract class ActivityResultContract<I, O> {
    abstract fun grant(input: I): O
}
