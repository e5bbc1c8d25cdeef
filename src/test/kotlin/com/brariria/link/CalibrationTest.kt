package com.brariria.link

import kotlin.random.Random
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class CalibrationTest {
    /** A quiet room recording with [chirps] (seed, frame) mixed in at a third of their level. */
    private fun recording(vararg chirps: Pair<Int, Int>): FloatArray {
        val rnd = Random(7)
        val out = FloatArray(48_000) { (rnd.nextFloat() - 0.5f) * 0.02f }
        for ((seed, at) in chirps) Chirp.samples(seed).forEachIndexed { i, s -> out[at + i] += s / 3 }
        return out
    }

    @Test
    fun chirpsAreFoundInTheirSlotsAndOneNotPlayedIsNot() {
        val run = 41
        // Slots 12000 frames apart from frame 2000; slot 0 heard 25 ms late, slot 1 50 ms, slot 2 silent.
        val spaced = recording(Chirp.seedOf(run, 0) to 2000 + 1200, Chirp.seedOf(run, 1) to 14_000 + 2400)
        val hits = ChirpFinder().find(spaced, 2000.0, 3, run, listOf(0, 0, 0), 12_000)
        assertEquals(1200.0, assertNotNull(hits[0]).frames, 0.5)
        assertEquals(2400.0, assertNotNull(hits[1]).frames, 0.5)
        assertNull(hits[2])

        // A check round plays every slot at once; each is told apart by its own seed.
        val together = recording(Chirp.seedOf(run + 1, 0) to 5000 + 300, Chirp.seedOf(run + 1, 1) to 5000 + 500)
        val checked = ChirpFinder().find(together, 5000.0, 2, run + 1, listOf(6000, 10_000), 0, 100, 100)
        assertEquals(300.0, assertNotNull(checked[0]).frames, 0.5)
        assertEquals(500.0, assertNotNull(checked[1]).frames, 0.5)
    }

    @Test
    fun trimsHoldTheEarlyOutputsBackToTheLatest() {
        val rounds = CalRounds(listOf(0, 5_000))
        rounds.add(listOf(30_000L, 15_000L), listOf(0, 0))
        // The second output arrived 15 ms early with 5 ms of trim: it needs 20 ms.
        assertEquals(mapOf(0 to 0, 1 to 20_000), rounds.solve(listOf(0, 0)))
        assertEquals(30_000, rounds.expected(1, 0)?.toInt())
        assertTrue(rounds.again())
        rounds.add(listOf(30_000L, 30_400L), listOf(0, 0))
        assertEquals(400L, rounds.spread)
        assertFalse(rounds.again())
        assertEquals(5_000, rounds.before[1])
    }
}
