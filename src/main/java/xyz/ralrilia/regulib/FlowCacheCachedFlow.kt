package xyz.ralrilia.regulib

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Feeds a flow into a SharedFlow proxy through a cache. If items for the cache key are already cached, they are
 * replayed from the cache. Otherwise the original flow is collected and the received items are stored in the cache
 * as a JSON-serialized list. If reading the cache fails, the original flow is collected instead.
 */
internal class FlowCacheCachedFlow<T : Any>(
    val cacheKey: String?,
    val cache: FlowCache,
    val itemsReceived: MutableList<T>,
    val streamCompletedFlow: MutableStateFlow<Boolean>,
    val flow: Flow<T>,
    val proxyFlow: MutableSharedFlow<T>,
    val collectionLock: Mutex
)

/**
 * Reified because reading and writing the cache need T's class name and serializer.
 */
internal suspend inline fun <reified T : Any> FlowCacheCachedFlow<T>.run() {
    Log.d("FlowCache", "Starting collection of flow for cache key $cacheKey")
    Log.d("FlowCache", "Reading cached items for key $cacheKey")
    /**
     * A null cacheKey skips both the cache read and the cache write, so the flow is always
     * collected.
     */
    val cachedItems = cacheKey?.let {
        try {
            withContext(Dispatchers.IO) {
                FlowCacheReadItems(cache, it).read<T>()
            }
        } catch (e: Exception) {
            Log.w("FlowCache", "Failed to read cached items for key $cacheKey, reproducing cache", e)
            null
        }
    }
    /**
     * Only a missing entry triggers collection; a cached empty list is a hit that emits nothing.
     */
    if (cachedItems == null) {
        Log.d("FlowCache", "No cached items found for key $cacheKey, collecting from flow")
        val collector = FlowCacheCollector<T>(collectionLock, itemsReceived, proxyFlow)
        try {
            flow.collect(collector)
        } finally {
            // Marked complete before the disk write, so completion does not wait on I/O, and also
            // when the flow throws, which skips the write.
            streamCompletedFlow.value = true
        }

        if (cacheKey == null) return
        try {
            Log.d("FlowCache", "Writing cached items for key $cacheKey")
            withContext(Dispatchers.IO) {
                FlowCacheWriteItems(cache, cacheKey).write<T>(itemsReceived)
            }
        } catch (e: Exception) {
            // A failed write is only logged, so the next run misses the cache and collects again.
            Log.w("FlowCache", "Failed to write cached items for key $cacheKey", e)
        }
    } else {
        Log.d("FlowCache", "Replaying cached items for key $cacheKey")
        // Replay emits without collectionLock and fills itemsReceived only after all items are
        // emitted.
        cachedItems.forEach {
            proxyFlow.emit(it)
        }
        itemsReceived.addAll(cachedItems)
        streamCompletedFlow.value = true
    }
}
