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

/**
 * Streams one subscriber's items: live from proxyFlow while collection runs, then from
 * itemsReceived.
 */
private suspend fun ProducerScope<SBrand>.emitCachedOrLive(
    streamCompletedFlow: MutableStateFlow<Boolean>,
    cacheKey: String?,
    itemsReceived: MutableList<SBrand>,
    cache: FlowCache,
    proxyFlow: MutableSharedFlow<SBrand>
) {
    val emissionLock = Mutex()
    if (!streamCompletedFlow.value) {
        Log.d(
            "FlowCache",
            "NEW SUBSCRIBER: Stream not yet completed for cache key $cacheKey, emitting items as they come",
        )
        val alreadyEmittedItems = mutableListOf<SBrand>()

        // Emit items as they come from the proxy flow
        val emissionJob = cache.collectionCoroutineScope.launch {
            proxyFlow.collect { item ->
                emissionLock.withLock {
                    send(item)
                    alreadyEmittedItems.add(item)
                }
            }
        }

        // Wait for the stream to complete
        try {
            streamCompletedFlow.waitForTrue()
        } finally {
            // Items emitted after this cancel are missed by alreadyEmittedItems and sent below from
            // itemsReceived; a cancelled subscriber stops the job here too.
            emissionJob.cancelAndJoin()
        }

        // Handle remaining items, this may cause duplicates
        if (alreadyEmittedItems.size < itemsReceived.size) {
            for (item in itemsReceived.subList(alreadyEmittedItems.size, itemsReceived.size)) {
                send(item)
            }
        }
    } else {
        Log.d(
            "FlowCache",
            "NEW SUBSCRIBER: Stream already completed for cache key $cacheKey, emitting all items"
        )
        // Emit all cached items for completed streams
        for (item in itemsReceived) {
            emissionLock.withLock {
                send(item)
            }
        }
    }
}
