/*
 * Declares FxPicker, which stores the result of role(Palette, deck) in a local value.
 */
package com.brariria.app.ui

fun FxPicker(
    val c = role(Palette, deck)
}
