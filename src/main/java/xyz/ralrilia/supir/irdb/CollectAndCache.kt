package xyz.ralrilia.supir.irdb

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import xyz.ralrilia.regulib.FlowCache

/**
 * Fills itemsReceived and proxyFlow for one key, from the cache when it can be read, else from the
 * live flow, and sets streamCompletedFlow once every item is in itemsReceived.
 */
private suspend fun collectAndCache(
    cacheKey: String?,
    cache: FlowCache,
    itemsReceived: MutableList<SBrand>,
    streamCompletedFlow: MutableStateFlow<Boolean>,
    flow: Flow<SBrand>,
    proxyFlow: MutableSharedFlow<SBrand>,
    collectionLock: Mutex
) {
    Log.d("FlowCache", "Starting collection of flow for cache key $cacheKey")
    Log.d("FlowCache", "Reading cached items for key $cacheKey")

    // A null cacheKey skips the cache entirely; a failed read is treated like a miss so the flow
    // is collected instead.
    val cachedItems = cacheKey?.let {
        try {
            withContext(Dispatchers.IO) {
                cache.readCachedItems<SBrand>(it)
            }
        } catch (e: Exception) {
            Log.w("FlowCache", "Failed to read cached items for key $it, reproducing cache", e)
            null
        }
    }
    if (cachedItems == null) {
        Log.d("FlowCache", "No cached items found for key $cacheKey, collecting from flow")
        // Collect the original flow and emit each item to the shared flow
        try {
            flow.collect { item ->
                collectionLock.withLock {
                    itemsReceived.add(item)
                    proxyFlow.emit(item)
                }
            }
        } finally {
            // Set before the write so subscribers are not held up by disk I/O; a failed write only
            // loses the cache. A flow that throws is marked complete too, and skips the write.
            streamCompletedFlow.value = true
        }
        cacheKey?.let {
            try {
                Log.d("FlowCache", "Writing cached items for key $it")
                withContext(Dispatchers.IO) {
                    cache.writeCachedItems(it, itemsReceived)
                }
            } catch (e: Exception) {
                Log.w("FlowCache", "Failed to write cached items for key $it", e)
            }
        }
    } else {
        Log.d("FlowCache", "Replaying cached items for key $cacheKey")
        for (item in cachedItems) {
            proxyFlow.emit(item)
        }
        // Replayed items are emitted before being added, and the flag is set only after.
        itemsReceived.addAll(cachedItems)
        streamCompletedFlow.value = true
    }
}
