/*
 * Collector that appends each upstream value to a list and re-emits it to a shared flow.
 */
package xyz.ralrilia.supir.irdb

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CollectingEmitter<T>(
    private val collectionLock: Mutex,
    private val itemsReceived: MutableList<T>,
    private val proxyFlow: MutableSharedFlow<T>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Holding the lock across both steps keeps the list in the same order as the emissions.
        collectionLock.withLock {
            itemsReceived += value
            proxyFlow.emit(value)
        }
    }
}
