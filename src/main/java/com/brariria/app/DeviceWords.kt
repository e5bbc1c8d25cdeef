package com.brariria.app

/**
 * The words this app uses to name the machine it runs on.
 */
object DeviceWords {
    /** Body copy and buttons, mid-sentence. */
    const val THIS = "this PC"

    /** The same name at the start of a line. */
    const val THIS_CAPITAL = "This PC"

    /** A safety line asking to keep the devices near each other. */
    const val KEEP_CLOSE = "Keep the devices close."

    /** A safety line asking to keep the PC from moving. */
    const val KEEP_STILL = "Keep the PC still."

    /** The tail of a hint asking to move the PC nearer. */
    const val BRING_CLOSER = "bring the PC closer."

    /** The error for an audio output that failed to open. */
    const val OUTPUT_DIDNT_START = "This PC's audio output didn't start."
}
