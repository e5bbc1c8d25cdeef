/*
 * Keeps each deck's pad picks in one shared snapshot map, so composables reading it recompose when
 * it changes.
 */
package com.brariria.app.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.brariria.link.Role

object DeskOwn {
    /** Pad picks per deck. */
    val picks: SnapshotStateMap<Role, OwnPads> = mutableStateMapOf()
}
