package android.os

actual object Build {
    /**
     * Fixed model string, independent of the host machine.
     */
    actual val MODEL: String = "PC"
    actual object VERSION {
        actual const val SDK_INT: Int = 10000
    }
    actual object VERSION_CODES {
        actual const val CINNAMON_BUN: Int = 37
    }
}
