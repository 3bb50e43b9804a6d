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
        // The item is sent and then recorded under one lock, so the list and the channel keep the
        // same order and a send cancelled on a full channel is not counted.
        emissionLock.withLock {
            scope.channel.send(value)
            alreadyEmittedItems += value
        }
    }
}
