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
 * Suspends until streamCompletedFlow is true when the stream is still running; an already
 * completed stream is replayed from itemsReceived at once.
 */
suspend fun <T : Any> ProducerScope<T>.produceCachedItems(
    streamCompletedFlow: MutableStateFlow<Boolean>,
    cacheKey: String,
    itemsReceived: List<T>,
    cache: FlowCache,
    proxyFlow: MutableSharedFlow<T>,
) {
    val collectionLock = Mutex()
    if (!streamCompletedFlow.value) {
        Log.d(
            "FlowCache",
            "NEW SUBSCRIBER: Stream not yet completed for cache key $cacheKey, emitting items as they come",
        )
        val alreadyEmittedItems: MutableList<T> = mutableListOf()
        val emissionJob = cache.collectionCoroutineScope.launch {
            proxyFlow.collect(ChannelEmitCollector(collectionLock, alreadyEmittedItems, this@produceCachedItems))
        }
        try {
            streamCompletedFlow.waitForTrue()
        } finally {
            // Cancel and join before reading alreadyEmittedItems, so the live collector can no
            // longer append while the backlog size is compared, and also when this is cancelled.
            emissionJob.cancelAndJoin()
        }
        // Send whatever was received but not yet forwarded by the live collection
        if (alreadyEmittedItems.size >= itemsReceived.size) {
            return
        } else {
            // Items are forwarded in the order received, so the first alreadyEmittedItems.size
            // entries were already sent; e.g. 3 sent of 5 received sends indices 3 and 4.
            for (item in itemsReceived.subList(alreadyEmittedItems.size, itemsReceived.size)) {
                channel.send(item)
            }
        }
    } else {
        Log.d(
            "FlowCache",
            "NEW SUBSCRIBER: Stream already completed for cache key $cacheKey, emitting all items",
        )
        for (item in itemsReceived) {
            collectionLock.withLock {
                channel.send(item)
            }
        }
    }
}
