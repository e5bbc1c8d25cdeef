/*
 * The 150 ms delay is cancellable, so a cancelled call publishes nothing; otherwise the ids go out
 * packed as SharedDownloaded on DOWNLOADED.
 */
package com.brariria.app.session

import kotlinx.coroutines.delay

/** Waits briefly, then publishes the downloaded ids. */
internal class PlaylistShareDownloadedPublisher(private val share: PlaylistShare) {

    internal suspend operator fun invoke(ids: List<String>) {
        delay(150L)
        share.publish(Channel.DOWNLOADED, pack(SharedDownloaded.serializer(), SharedDownloaded(ids)))
    }
}
