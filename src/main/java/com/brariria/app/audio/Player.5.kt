/*
 * Player only holds, as private constructor values, a host engine, a library, a coroutine scope
 * and a Long engine value.
 */
package com.brariria.app.audio

import com.brariria.app.library.Library
import com.brariria.link.HostEngine
import kotlinx.coroutines.CoroutineScope

class Player(
    private val host: HostEngine,
    private val library: Library,
    private val scope: CoroutineScope,
    private val engine: Long,
)
