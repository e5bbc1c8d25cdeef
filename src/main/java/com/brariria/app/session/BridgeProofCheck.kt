package com.brariria.app.session

import com.brariria.link.JoinerEngine

/** Checks a bridge proof against the [JoinerEngine]. */
private class BridgeProofCheck(private val engine: JoinerEngine) : (ByteArray) -> Boolean {
    /**
     * The answer comes from the engine alone; nothing else is checked here.
     */
    override fun invoke(proof: ByteArray): Boolean = engine.isValidBridgeProof(proof)
}
