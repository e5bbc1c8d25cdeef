/*
 * Wraps an upstream list flow and transforms each emission lazily, only when collected.
 */
package com.brariria.app.session

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps recorded mixes to their summaries, newest first. */
internal class SummaryMapFlow(
    private val flow: Flow<List<RecordedMix>>,
) : Flow<List<MixSummary>> {
    override suspend fun collect(collector: FlowCollector<List<MixSummary>>) {
        flow.collect {
            // The sort is stable, so mixes with equal at values keep their upstream order.
            collector.emit(it.sortedByDescending { it.at }.map { it.summary() })
        }
    }
}
