package xyz.ralrilia.supir.irdb

import android.util.Log
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import xyz.ralrilia.regulib.FlowCache
import xyz.ralrilia.regulib.waitForTrue

internal suspend fun ProducerScope<SBrand>.emitCachedBrands(
    proxyFlow: MutableSharedFlow<SBrand>,
    streamCompletedFlow: MutableStateFlow<Boolean>,
    cacheKey: String,
    itemsReceived: MutableList<SBrand>,
    cache: FlowCache,
) {
    val emissionLock = Mutex()
    if (!streamCompletedFlow.value) {
        // stream not completed - emit items as they come but also track them
        // this is the "slow path"
        Log.d("FlowCache", "NEW SUBSCRIBER: Stream not yet completed for cache key $cacheKey, emitting items as they come")

        val alreadyEmittedItems = mutableListOf<SBrand>()

        // The collector runs in the cache's scope, not this producer's, so it must be cancelled
        // explicitly.
        val currentProxySubscription = cache.collectionCoroutineScope.launch {
            proxyFlow.collect { item ->
                emissionLock.withLock {
                    // Sending, then recording, under one lock keeps the count equal to the items
                    // actually sent.
                    channel.send(item)
                    alreadyEmittedItems.add(item)
                }
            }
        }

        // Suspends until the producer marks the stream complete, so itemsReceived holds every item
        // before the remainder is computed.
        try {
            streamCompletedFlow.waitForTrue()
        } finally {
            // Without joining, the collector could still be sending while the remainder is sent
            // below, duplicating or reordering items; a cancelled subscriber stops it here too.
            currentProxySubscription.cancelAndJoin() // cancel & wait for the current subscription to finish emitting the last item
        }

        // stream has completed - emit the remaining items
        if (alreadyEmittedItems.size >= itemsReceived.size) {
            // every received item was already emitted by the subscription
            return
        }

        // Items the live subscription already sent are assumed to be the first entries of
        // itemsReceived, so sending resumes at that index. For example, with 7 received and 5
        // emitted, items 5 and 6 are sent here.
        val remainingItems = itemsReceived.subList(alreadyEmittedItems.size, itemsReceived.size)
        for (item in remainingItems) {
            // No lock is acquired here: the list is complete and no longer modified.
            channel.send(item)
        }
    } else {
        // stream already completed - emit all items immediately
        // this is the "fast path"
        Log.d("FlowCache", "NEW SUBSCRIBER: Stream already completed for cache key $cacheKey, emitting all items")
        for (item in itemsReceived) {
            emissionLock.withLock {
                channel.send(item)
            }
        }
    }
}
