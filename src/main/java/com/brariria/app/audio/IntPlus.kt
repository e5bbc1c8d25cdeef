/*
 * Sums two Ints as a stateless function object; overflow wraps silently.
 */
package com.brariria.app.audio

private object IntPlus : (Int, Int) -> Int {
    override fun invoke(a: Int, b: Int) = a + b
}
