package com.brariria.app.session

import com.brariria.app.library.Downloads
import com.brariria.console.Track

/** Picks the downloads state out of the combined inputs. */
internal class PlaylistShareDownloadsPicker {

    /**
     * tracks and map are ignored; they only make the combine re-emit when they change.
     */
    internal operator fun invoke(d: Downloads, tracks: List<Track>?, map: Map<String, List<String>?>): Downloads =
        d
}
