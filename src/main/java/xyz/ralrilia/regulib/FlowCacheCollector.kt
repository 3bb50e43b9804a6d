/*
 * Appends each emitted value to a shared list and forwards it to a proxy flow, both under one
 * mutex, so holders of that lock see the two in step.
 */
package xyz.ralrilia.regulib

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class FlowCacheCollector<T : Any>(
    private val collectionLock: Mutex,
    private val itemsReceived: MutableList<T>,
    private val proxyFlow: MutableSharedFlow<T>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collectionLock.withLock {
            itemsReceived.add(value)
            proxyFlow.emit(value)
        }
    }
}
