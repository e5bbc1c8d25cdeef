package com.brariria.app.session

/**
 * One row of a line-up result.
 *
 * @param label     short id for the row.
 * @param beforeMs  value before (ms).
 * @param afterMs   value after (ms), or null.
 */
data class LineUpRow(val label: String, val beforeMs: Int, val afterMs: Int?)
