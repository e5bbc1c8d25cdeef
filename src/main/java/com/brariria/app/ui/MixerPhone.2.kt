/*
 * Places a 40 dp knob for control 4 of the mixer role, passing formatGain to it.
 */
package com.brariria.app.ui

import androidx.compose.ui.unit.dp

import com.brariria.link.Control
import com.brariria.link.Role

fun PhoneMixer(

                    Knob(Control.id(Role.MIXER, 4), values, input, Palette.mixer, 40.dp, false, 1f, ::formatGain)

}
