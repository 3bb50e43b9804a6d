package xyz.ralrilia.regulib

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * This class is a lambda, and is part of the flow cache implementation. It is not intended for public use.
 */
@PublishedApi
internal class ItemCollectionJob<T>(
    val proxyFlow: MutableSharedFlow<T>,
    val emissionLock: Mutex,
    val alreadyEmittedItems: MutableList<T>,
    val scope: ProducerScope<T>
) {
    /**
     * Never returns on its own, since collecting a shared flow does not complete.
     */
    suspend operator fun invoke(coroutineScope: CoroutineScope): Nothing =
        proxyFlow.collect { item ->
            emissionLock.withLock {
                // Recording and sending under one lock keeps alreadyEmittedItems in the same order
                // as the items sent to the channel.
                scope.channel.send(item)
                alreadyEmittedItems.add(item)
            }
        }
}
