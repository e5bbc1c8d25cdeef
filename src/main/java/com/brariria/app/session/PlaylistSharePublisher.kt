/*
 * Turns a snapshot into a SharedLibrary and publishes it on the LIBRARY channel after a
 * cancellable 150 ms delay.
 */
package com.brariria.app.session

import com.brariria.app.library.SignInState
import kotlinx.coroutines.delay

internal class PlaylistSharePublisher(private val share: PlaylistShare) {

    internal suspend operator fun invoke(snap: PlaylistShare.Snapshot) {
        // Debounce: wait briefly before publishing the snapshot.
        delay(150L)
        // Library ids in a set let setOnly keep only set tracks missing from the library; for
        // example, set tracks a,b with library a gives b.
        val inLibrary = snap.tracks.mapTo(HashSet()) { it.id }
        // This when must cover every SignInState, so any new state needs a label here.
        val signIn = when (snap.signIn) {
            SignInState.SignedOut -> "out"
            SignInState.Waiting -> "waiting"
            is SignInState.SignedIn -> "in"
        }
        val lib = SharedLibrary(
            signIn = signIn,
            account = (snap.signIn as? SignInState.SignedIn)?.account,
            tracks = snap.tracks,
            sets = snap.sets.map { set -> SharedSet(set, snap.members[set.id]) },
            setOnly = share.setTracks.values.filter { !inLibrary.contains(it.id) },
            signInLink = snap.link,
        )
        share.publish(Channel.LIBRARY, pack(SharedLibrary.serializer(), lib))
    }
}
