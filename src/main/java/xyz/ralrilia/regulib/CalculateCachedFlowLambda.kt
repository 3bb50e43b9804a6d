package xyz.ralrilia.regulib

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * The class is a lambda. It is part of the flow cache implementation, and is not intended for public use.
 */
@PublishedApi
internal class CalculateCachedFlowLambda<T>(
    val cacheKey: String?,
    val cache: FlowCache,
    val itemsReceived: MutableList<T>,
    val streamCompletedFlow: MutableStateFlow<Boolean>,
    val flow: Flow<T>,
    val proxyFlow: MutableSharedFlow<T>,
    val collectionLock: Mutex
) {
    /**
     * Replays the cached list if one can be read, otherwise collects the source flow; either way
     * it marks the stream complete before any write to the cache.
     */
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        Log.d("FlowCache", "Starting collection of flow for cache key $cacheKey")
        Log.d("FlowCache", "Reading cached items for key $cacheKey")
        // A null key skips both reading and writing the cache, so the flow is collected every
        // time.
        val cachedItems: List<T>? = cacheKey?.let {
            try {
                withContext(Dispatchers.IO) {
                    cache.readListOfId<T>(cacheKey)
                }
            } catch (e: Exception) {
                // A failed read is treated like a miss: the source flow is collected again and its
                // items overwrite the entry.
                Log.w("FlowCache", "Failed to read cached items for key $cacheKey, reproducing cache", e)
                null
            }
        }

        if (cachedItems == null) {
            Log.d("FlowCache", "No cached items found for key $cacheKey, collecting from flow")
            try {
                flow.collect(CalculateCachedFlowCollector(collectionLock, itemsReceived, proxyFlow))
            } finally {
                // Set before the write so waiting consumers are not held up by disk I/O, and when
                // the flow throws, which skips the write.
                streamCompletedFlow.value = true // done, allow waiting consumers to continue
            }
        } else {
            Log.d("FlowCache", "Replaying cached items for key $cacheKey")
            // Items go out through proxyFlow before itemsReceived is filled, and the cache is not
            // rewritten on this path.
            cachedItems.forEach { proxyFlow.emit(it) }
            itemsReceived.addAll(cachedItems)
            streamCompletedFlow.value = true
            return
        }

        if (cacheKey == null) return

        try {
            Log.d("FlowCache", "Writing cached items for key $cacheKey")
            withContext(Dispatchers.IO) {
                cache.writeListOfId(
                    id = cacheKey,
                    data = itemsReceived
                )
            }
        } catch (e: Exception) {
            // A failed write is only logged; the items already emitted stay valid.
            Log.w("FlowCache", "Failed to write cached items for key $cacheKey", e)
        }
    }
}
