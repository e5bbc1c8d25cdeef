package com.brariria.app.session

import com.brariria.console.SetSummary

/** Passes the sets through only while the flag is set; otherwise yields null. */
internal class PlaylistShareSetsGate {

    /**
     * count is ignored; only the any flag decides whether sets pass through, and null sets stay
     * null.
     */
    internal operator fun invoke(sets: List<SetSummary>?, count: Int, any: Boolean): List<SetSummary>? =
        sets?.takeIf { any }
}
