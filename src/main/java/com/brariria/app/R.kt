package com.brariria.app

/**
 * Stand-in for the R class the Android build would generate, mapping font ids to files.
 */
object R {
    object font {
        const val sora = 1
        const val orbitron = 2

        /** The packaged filename of a font. */
        fun file(id: Int): String = when (id) {
            1 -> "sora.ttf"
            2 -> "orbitron.ttf"
            else -> error("no font $id")
        }
    }
}
