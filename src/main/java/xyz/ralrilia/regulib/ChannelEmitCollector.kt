package xyz.ralrilia.regulib

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ChannelEmitCollector<T>(
    private val emissionLock: Mutex,
    private val alreadyEmittedItems: MutableList<T>,
    private val scope: ProducerScope<T>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The item is recorded and sent under one lock, so the list and the channel keep the same
        // order.
        emissionLock.withLock {
            alreadyEmittedItems += value
            scope.channel.send(value)
        }
    }
}
