/*
 * Orders listed outputs ascending by the RANK value of each output's kind.
 */
package com.brariria.app.audio

private class ListedByRank : Comparator<SoundOutputs.Listed> {
    override fun compare(a: SoundOutputs.Listed, b: SoundOutputs.Listed) =
        compareValues(SoundOutputs.RANK.getValue(a.output.kind), SoundOutputs.RANK.getValue(b.output.kind))
}
