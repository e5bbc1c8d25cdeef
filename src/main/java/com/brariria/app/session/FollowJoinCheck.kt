package com.brariria.app.session

import com.brariria.link.JoinState
import com.brariria.link.JoinerInfo

import kotlinx.coroutines.delay

// Watch the joining session for up to 30 s until it connects, is denied, or is lost, then hand
// the verdict back to the loop to either swap it in or drop it.
internal class FollowJoinCheck(
    private val j: JoinSession,
    private val old: JoinSession,
    private val moves: Moves,
) {
    @Suppress("LoopWithTooManyJumpStatements")
    suspend fun run() {
        // Deadline taken from the monotonic clock, 30 s in nanoseconds, so wall-clock changes
        // cannot stretch or cut the wait.
        val until = System.nanoTime() + 30_000_000_000L
        var joined = false
        while (System.nanoTime() < until) {
            val now = j.info.value.state
            if (now == JoinState.CONNECTED) {
                joined = true
                break
            }
            // Denied or dropped before connecting: abandon the new session, old stays untouched.
            if (now == JoinState.DENIED || now == JoinState.LOST) break
            // If the old session ends meanwhile, treat as success.
            when (old.info.value.state) {
                JoinState.ENDED, JoinState.LOST, JoinState.DENIED -> {
                    joined = true
                    break
                }
                else -> Unit
            }
            // Polls every 50 ms; a timeout leaves joined false, which stops the new session.
            delay(50)
        }
        // The swap-or-abandon decision is posted back to the loop.
        moves.post {
            // The pending join may have been replaced or cleared while we waited.
            if (moves.joining?.second !== j) return@post
            moves.joining = null
            // Only swap if the old session is still the active join; otherwise the new one is
            // stopped.
            if (joined && moves.apps.join === old) {
                moves.apps.swapped(j)
                old.stop(keepAudio = true)
            } else {
                j.stop(keepAudio = true)
            }
        }
    }
}
