package com.brariria.app.session

import com.brariria.link.HostEngine

/** Checks an aware proof against the [HostEngine]. */
private class AwareProofCheck(private val engine: HostEngine) : (ByteArray) -> Boolean {
    /**
     * The answer comes from the engine alone; nothing else is checked here.
     */
    override fun invoke(proof: ByteArray): Boolean = engine.isValidAwareProof(proof)
}
