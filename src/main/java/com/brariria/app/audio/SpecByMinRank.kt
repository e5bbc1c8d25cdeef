/*
 * Orders map entries by the smallest RANK among each entry's outputs.
 */
package com.brariria.app.audio

private class SpecByMinRank : Comparator<Map.Entry<*, List<AudioOutput>>> {
    /**
     * minOf throws NoSuchElementException when an entry's list is empty.
     */
    private fun minRank(outs: List<AudioOutput>) =
        outs.minOf { SoundOutputs.RANK.getValue(it.kind) }
    override fun compare(a: Map.Entry<*, List<AudioOutput>>, b: Map.Entry<*, List<AudioOutput>>) =
        compareValues(minRank(a.value), minRank(b.value))
}
