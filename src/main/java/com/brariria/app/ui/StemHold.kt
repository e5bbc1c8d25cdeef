package com.brariria.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Rect
import com.brariria.link.Role

/**
 * Tracks the stem pads currently being held, keyed by grid, source role and slot. Starting a hold
 * replaces any existing hold for the same key. [Held.level] is observable state that can change
 * during the hold, while [Held.startLevel] keeps the value the hold began with.
 */
class StemHold {
    class Held(val grid: Role, val from: Role, val slot: Int, val at: Rect, level: Float) {
        var level by mutableFloatStateOf(level)
        /**
         * Captures the constructor argument, not the state property, so later writes to level
         * never change it.
         */
        val startLevel = level
        /**
         * Roles compare by identity, so a hold matches only the exact Role instances it was
         * started with.
         */
        fun isOf(grid: Role, from: Role, slot: Int) = this.grid === grid && this.from === from && this.slot == slot
    }

    val held: SnapshotStateList<Held> = mutableStateListOf()

    fun start(grid: Role, from: Role, slot: Int, at: Rect, level: Float) {
        // Ending first keeps at most one entry per key, so of() finding the first match is the
        // only match, and a restarted hold gets a fresh startLevel.
        end(grid, from, slot)
        held += Held(grid, from, slot, at, level)
    }

    fun of(grid: Role, from: Role, slot: Int): Held? = held.firstOrNull { it.isOf(grid, from, slot) }

    fun end(grid: Role, from: Role, slot: Int) {
        // Removing a key with no hold does nothing.
        held.removeAll { it.isOf(grid, from, slot) }
    }
}
