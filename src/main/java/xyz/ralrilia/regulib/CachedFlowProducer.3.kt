package xyz.ralrilia.regulib

import android.util.Log
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun ProducerScope<Any?>.emitCachedItems(
    streamCompletedFlow: MutableStateFlow<Boolean>,
    cacheKey: String,
    itemsReceived: MutableList<Any?>,
    flowCache: FlowCache,
    proxyFlow: MutableSharedFlow<Any?>
) {
    val itemSyncObject = Mutex()

    if (!streamCompletedFlow.value) {
        Log.d(
            "FlowCache",
            "NEW SUBSCRIBER: Stream not yet completed for cache key $cacheKey, emitting items as they come"
        )

        val proxyItemsCollectedWhileWeWereCalculatingHistory = mutableListOf<Any?>()

        // Collect new items while we are washing through the history
        val jobCollectingItemsForUsToCheckForDuplicates =
            flowCache.collectionCoroutineScope.launch {
                proxyFlow.collect { item ->
                    itemSyncObject.withLock {
                        proxyItemsCollectedWhileWeWereCalculatingHistory.add(item)
                        // Sending inside the lock keeps the recorded count in step with what this
                        // subscriber has received.
                        this@emitCachedItems.send(item)
                    }
                }
            }

        // Suspends this subscriber until the stream is marked complete; live items reach it
        // through the proxy collector meanwhile.
        streamCompletedFlow.waitForTrue()
        // The proxy collector must stop before the tail is sent, or an item could be sent twice or
        // out of order.
        jobCollectingItemsForUsToCheckForDuplicates.cancelAndJoin()

        // Items the proxy collector already sent are assumed to be the first N entries of
        // itemsReceived, so only the tail is sent; e.g. 3 proxied of 5 received sends items 4 and
        // 5.
        if (proxyItemsCollectedWhileWeWereCalculatingHistory.size < itemsReceived.size) { // emit only what the proxy collector didn't already send
            itemsReceived.subList(proxyItemsCollectedWhileWeWereCalculatingHistory.size, itemsReceived.size)
                .forEach {
                    send(it)
                }
        }
    } else {
        Log.d(
            "FlowCache", "NEW SUBSCRIBER: Stream already completed for cache key $cacheKey, emitting all items"
        )

        // The stream is finished, so the whole history is replayed in order.
        itemsReceived.forEach { item ->
            itemSyncObject.withLock {
                send(item)
            }
        }
    }
}
