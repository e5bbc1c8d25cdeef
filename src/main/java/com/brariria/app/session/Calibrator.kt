package com.brariria.app.session

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * A dispatcher that runs one task at a time.
 */
internal fun serialDispatcher(): CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)
