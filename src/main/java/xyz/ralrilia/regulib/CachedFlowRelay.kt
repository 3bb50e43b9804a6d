/*
 * Bridges the shared proxyFlow into a producer's channel and keeps a running list of items that
 * reached it. run suspends as long as proxyFlow is collected.
 */
package xyz.ralrilia.regulib

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Forwards each proxyFlow item to the channel, recording it once sent under emissionLock.
 */
class CachedFlowRelay<T : Any>(
    private val proxyFlow: MutableSharedFlow<T>,
    private val emissionLock: Mutex,
    private val alreadyEmittedItems: MutableList<T>,
    private val channelScope: ProducerScope<T>,
) {
    suspend fun run() {
        proxyFlow.collect(object : FlowCollector<T> {
            override suspend fun emit(value: T) {
                // Holding the lock across send and add keeps the list in step with the channel.
                // send may suspend on a full channel, so code taking emissionLock never sees an
                // unsent item as emitted.
                emissionLock.withLock {
                    channelScope.channel.send(value)
                    alreadyEmittedItems.add(value)
                }
            }
        })
    }
}
