/*
 * Message handler whose looper argument is unused and whose dispatch does nothing.
 */
package android.os

open class Handler constructor(looper: Looper) {
    open fun dispatchMessage(msg: Message) = Unit
}
