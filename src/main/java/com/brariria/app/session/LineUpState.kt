package com.brariria.app.session

/**
 * States of a line-up session; only Done carries results and only Failed carries an error message.
 */
sealed interface LineUpState {
    data object Idle : LineUpState

    data object Starting : LineUpState

    /**
     * Values are Longs.
     */
    data class Listening(
        /** Listening window start and end. */
        val from: Long,
        val until: Long,
    ) : LineUpState

    /** [note] is an optional message, or null. */
    data class Done(val rows: List<LineUpRow>, val note: String?) : LineUpState

    data class Failed(val message: String) : LineUpState
}
