package android.util

/**
 * Minimal shim of android.util.Log. Info, warning and error lines go to the process
 * stderr; verbose and debug lines are dropped.
 */
object Log {
    /**
     * Every level returns 0, so callers that use the Int result of a log call always see 0.
     */
    private fun line(level: String, tag: String, msg: String, t: Throwable?): Int {
        System.err.println("$level/$tag: $msg")
        t?.printStackTrace()
        return 0
    }
    /**
     * Verbose and debug are discarded without formatting; the throwable is ignored too.
     */
    fun v(tag: String, msg: String, t: Throwable? = null) = 0
    fun d(tag: String, msg: String, t: Throwable? = null) = 0
    fun i(tag: String, msg: String, t: Throwable? = null) = line("I", tag, msg, t)
    fun w(tag: String, msg: String, t: Throwable? = null) = line("W", tag, msg, t)
    /**
     * An empty message still prints the "W/tag: " prefix before the stack trace.
     */
    fun w(tag: String, t: Throwable) = line("W", tag, "", t)
    fun e(tag: String, msg: String, t: Throwable? = null) = line("E", tag, msg, t)
}
