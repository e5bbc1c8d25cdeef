/*
 * Integer ids for commands passed to and from the host. In calibration, CAL_OUTPUTS, CAL_START and
 * CAL_RESULT go to the host, and applyCommand handles CAL_PLAN, CAL_SLOT, CAL_PLAY and CAL_SET
 * coming back.
 */
package com.brariria.app.session

/** Command ids. */
object Command {
    const val LOAD = 1
    const val DOWNLOAD_ALL = 2
    const val REFRESH = 3
    const val INVITE = 5
    const val REMOVE = 6

    // Calibration.
    const val CAL_START = 7
    /**
     * Sent whenever the playing output list changes, at least every few seconds, and right before
     * each start.
     */
    const val CAL_OUTPUTS = 8
    const val CAL_PLAN = 9
    const val CAL_SLOT = 10
    const val CAL_PLAY = 11
    const val CAL_RESULT = 12
    const val CAL_SET = 13

    const val AUTO = 14
    const val AUTO_MIX_NOW = 15
    const val AUTO_SKIP = 16
    const val AUTO_PICK = 17

    const val SIGN_IN = 18
    const val CANCEL_SIGN_IN = 19

    const val CONTROLLERS = 20
    const val MOVE_HOST = 21
    const val MOVE_CANCEL = 22
    const val MOVE_PROGRESS = 23
    const val MOVE_READY = 24
    const val MOVE_FAILED = 25
    const val MOVE_HOSTING = 26

    const val MIX_SAVE = 27
    const val MIX_DELETE = 28
    const val MIX_NEXT = 29
    const val MIX_SHARE = 30

    const val ANY_ROLE = 255
}
