package android.os

actual open class Handler actual constructor(looper: Looper) {
    /**
     * Messages are accepted and discarded without any dispatch.
     */
    actual open fun dispatchMessage(msg: Message) = Unit
}
