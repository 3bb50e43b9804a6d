package xyz.ralrilia.regulib

import android.util.Log
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Replays a cached flow to one subscriber: live items while the source is still running, otherwise
 * every item stored in the shared list.
 */
class CachedFlowProducer<T>(
    private val streamCompletedFlow: MutableStateFlow<Boolean>,
    private val cacheKey: String,
    private val itemsReceived: MutableList<T>,
    private val cache: FlowCache,
    private val proxyFlow: MutableSharedFlow<T>,
) {
    suspend operator fun invoke(scope: ProducerScope<T>) {
        val collectionLock = Mutex()

        if (!streamCompletedFlow.value) {
            Log.d(
                "FlowCache",
                "NEW SUBSCRIBER: Stream not yet completed for cache key $cacheKey, emitting items as they come"
            )

            // collate the items received and any that come in between now and when the stream completes
            val itemsReceived = mutableListOf<T>()

            // Collects on the cache's scope, not the subscriber's, so the join below waits for
            // this collector before the catch-up step.
            val collationJob = cache.collectionCoroutineScope.launch {
                proxyFlow.collect { item ->
                    collectionLock.withLock {
                        itemsReceived.add(item)
                        scope.channel.send(item)
                    }
                }
            }

            // Suspends until the source marks the stream complete; items emitted meanwhile go
            // through the proxy collector above.
            streamCompletedFlow.waitForTrue()

            // Cancel and wait, so the local list stops growing before its size is compared with
            // the shared list.
            collationJob.cancelAndJoin()

            // emit any items that came in between now and when the stream completed
            if (itemsReceived.size < this.itemsReceived.size) {
                // Sends only the tail this subscriber missed. Example: 3 seen locally and 5 in the
                // shared list sends indexes 3 and 4.
                for (item in this.itemsReceived.subList(itemsReceived.size, this.itemsReceived.size)) {
                    scope.channel.send(item)
                }
            } else {
                // we already emitted all the items that were received
                return
            }
        } else {
            Log.d(
                "FlowCache",
                "NEW SUBSCRIBER: Stream already completed for cache key $cacheKey, emitting all items"
            )

            // emit all items
            for (item in itemsReceived) {
                collectionLock.withLock {
                    scope.channel.send(item)
                }
            }
        }
    }
}
