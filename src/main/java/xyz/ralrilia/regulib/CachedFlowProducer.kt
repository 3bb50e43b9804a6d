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
 * Producer function that handles race conditions when stream is in-progress
 */
internal class CachedFlowProducer<T>(
    private val streamCompletedFlow: MutableStateFlow<Boolean>,
    private val cacheKey: String,
    private val itemsReceived: List<T>,
    private val cache: FlowCache,
    private val proxyFlow: MutableSharedFlow<T>
) {
    suspend operator fun invoke(scope: ProducerScope<T>) {
        val emissionLock = Mutex()

        // The completion flag is read once here, so a stream that completes just after this check
        // still takes the live-forwarding path and catches up through the replay below.
        if (!streamCompletedFlow.value) {
            // Stream not completed - await completion and emit missed items
            Log.d("FlowCache", "NEW SUBSCRIBER: Stream not yet completed for cache key $cacheKey, emitting items as they come")

            // Only its size is used, to find where replay from itemsReceived should start.
            val alreadyEmittedItems = mutableListOf<T>()

            // Forward live items from the proxy flow in the background
            val completionListeningCoroutine = cache.collectionCoroutineScope.launch {
                // Each live item is recorded, once sent, under the same lock that guards its send,
                // so the count read after cancelAndJoin matches exactly what reached this subscriber.
                proxyFlow.collect {
                    emissionLock.withLock {
                        scope.channel.send(it)
                        alreadyEmittedItems.add(it)
                    }
                }
            }
            // Wait for stream completion using our waiter
            try {
                streamCompletedFlow.waitForTrue()
            } finally {
                // Now we've got a completed stream. We may have missed some items, however, so we should check to see if there are any items we should emit still.
                completionListeningCoroutine.cancelAndJoin() // stop listening for new items
            }

            // Items forwarded live are a prefix of itemsReceived, so an equal or larger count
            // means nothing was missed and the replay below would only duplicate them.
            if (alreadyEmittedItems.size >= itemsReceived.size) return

            // we missed items, so emit them
            itemsReceived.subList(alreadyEmittedItems.size, itemsReceived.size).forEach { item ->
                scope.channel.send(item)
            }
        } else {
            // Stream already completed - emit all immediately
            Log.d("FlowCache", "NEW SUBSCRIBER: Stream already completed for cache key $cacheKey, emitting all items")

            // The lock is local to this call, so it only serialises this subscriber's own sends.
            for (item in itemsReceived) {
                emissionLock.withLock {
                    scope.channel.send(item)
                }
            }
        }
    }
}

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
                        // Sending inside the lock, before recording, keeps the recorded count in
                        // step with what this subscriber has received.
                        this@emitCachedItems.send(item)
                        proxyItemsCollectedWhileWeWereCalculatingHistory.add(item)
                    }
                }
            }

        // Suspends this subscriber until the stream is marked complete; live items reach it
        // through the proxy collector meanwhile.
        try {
            streamCompletedFlow.waitForTrue()
        } finally {
            // The proxy collector must stop before the tail is sent, or an item could be sent twice
            // or out of order, and it must stop when this subscriber is cancelled.
            jobCollectingItemsForUsToCheckForDuplicates.cancelAndJoin()
        }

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
