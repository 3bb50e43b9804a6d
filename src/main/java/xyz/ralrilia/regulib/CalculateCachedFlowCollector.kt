/*
 * FlowCollector that appends each emitted value to a shared list, then re-emits it to a shared
 * flow.
 */
package xyz.ralrilia.regulib

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CalculateCachedFlowCollector<T>(
    private val collectionLock: Mutex,
    private val itemsReceived: MutableList<T>,
    private val proxyFlow: MutableSharedFlow<T>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Both steps run under the mutex, so concurrent emits reach the list and the flow in the
        // same order.
        collectionLock.withLock {
            itemsReceived.add(value)
            proxyFlow.emit(value)
        }
    }
}
