package com.brariria.app.session

import com.brariria.app.audio.Player

/** Takes the carried data from the player. */
internal class CarryTaker(private val player: Player) {
    /**
     * Each call asks the player anew; whatever takeCarry returns is passed back as is.
     */
    operator fun invoke(): Pair<ByteArray, DoubleArray>? = player.takeCarry()
}
