/*
 * Holds file-private fractional constants and a color taken from Palette.beatFx.
 */
package com.brariria.app.ui

private const val END = 0.12f
private const val GAP = 0.03f

private val stemsColor = Palette.beatFx
