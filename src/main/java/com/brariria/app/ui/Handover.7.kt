/*
 * Records a chosen host candidate's id, or clears the picking state and then hands the candidate's
 * id to onMove.
 */
package com.brariria.app.ui

import androidx.compose.runtime.MutableState

private fun pickCandidate(c: HostCandidate, picked: MutableState<Int?>) {
    picked.value = c.id
}

private fun moveCandidate(onMove: (Int) -> Unit, to: HostCandidate, picking: MutableState<Boolean>, picked: MutableState<Int?>) {
    picking.value = false
    picked.value = null
    // Both states are reset before this call, so onMove runs with picking false and no candidate
    // picked.
    onMove(to.id)
}
