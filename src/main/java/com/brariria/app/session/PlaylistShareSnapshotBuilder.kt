package com.brariria.app.session

import com.brariria.app.library.SignInState
import com.brariria.console.SetSummary
import com.brariria.console.Track

/** Combines sign-in state, tracks, sets, set members and link into one [PlaylistShare.Snapshot]. */
internal class PlaylistShareSnapshotBuilder {

    /**
     * Suspends only to fit the flow operator shape; it just bundles the five inputs unchanged.
     */
    internal suspend operator fun invoke(
        s: SignInState,
        t: List<Track>,
        sets: List<SetSummary>,
        m: Map<String, List<String>?>,
        link: String?,
    ): PlaylistShare.Snapshot =
        PlaylistShare.Snapshot(s, t, sets, m, link)
}
