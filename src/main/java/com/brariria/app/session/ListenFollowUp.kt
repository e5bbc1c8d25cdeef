/*
 * Passes the chirps heard in a follow-up round to heard, which adds the round and reports trims.
 */
package com.brariria.app.session

import com.brariria.link.CalText
import com.brariria.link.ChirpFinder

internal fun Calibrator.listenFollowUp(plan: CalText.Plan, ongoing: Calibrator.Sync?, hits: List<ChirpFinder.Hit>) {
    heard(plan, ongoing, hits)
}
