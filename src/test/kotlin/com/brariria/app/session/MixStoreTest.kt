/*
 * Checks MixStore with a clock the test moves by hand: of 21 unsaved mixes for one pair the newest
 * 20 stay, newest first, a day later pruning leaves only the saved one, and deleting that mix
 * records its id in deletedHere.
 */
package com.brariria.app.session

import kotlin.test.Test
import kotlin.test.assertEquals

class MixStoreTest {
    @Test
    fun unsavedMixesKeepTwentyPerPairAndLastADay() {
        var now = 1_000L
        val store = MixStore(null) { now }
        val tape = TapeData.of(DoubleArray(37), DoubleArray(0), DoubleArray(0))
        repeat(21) { store.add(RecordedMix("m$it", "a", "b", at = now, v = 2, tape = tape)) }
        assertEquals((20 downTo 1).map { "m$it" }, store.mixes.value.map { it.id })
        store.save("m1")
        now += 86_400_000L
        store.prune()
        assertEquals(listOf("m1"), store.mixes.value.map { it.id })
        store.delete("m1")
        assertEquals(setOf("m1"), store.deletedHere())
    }
}
