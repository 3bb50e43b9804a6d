/*
 * Acts as a flow collector that records every value in a list and forwards it to a shared flow.
 */
package xyz.ralrilia.regulib

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CachedItemCollector<T : Any> (
    private val collectionLock: Mutex,
    private val itemsReceived: MutableList<T>,
    private val proxyFlow: MutableSharedFlow<T>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Holding the shared mutex keeps the list append and the forward to the flow together as
        // one step.
        collectionLock.withLock {
            itemsReceived.add(value)
            proxyFlow.emit(value)
        }
    }
}
