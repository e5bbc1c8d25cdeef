/*
 * Holds a native engine handle, the host's deck views by role, and a main-thread coroutine scope
 * for player work.
 */
package com.brariria.app.audio

import android.content.Context
import com.brariria.link.DeckView
import com.brariria.link.HostEngine
import com.brariria.link.Role
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow

class Player(context: Context, private val host: HostEngine) {

    /**
     * With a supervisor job, a failing child coroutine does not cancel its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val engine: Long = NativeEngine.create(context)
    private val decks: StateFlow<Map<Role, DeckView>> = host.decks

    private var fxActive = 0

    /** Engine control ids as (id, channel) pairs, one pair per heard control. */
    private val controlIds: IntArray = NativeEngine.controlIds(engine)
    /**
     * Half the array size, since ids come in pairs: six entries give three controls.
     */
    private val controlCount = controlIds.size / 2

    companion object {
        /**
         * Only roles whose isDeck is true, kept in enum declaration order.
         */
        private val DECKS: List<Role> = Role.entries.filter { it.isDeck }
    }
}
