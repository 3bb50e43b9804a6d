/*
 * Fills proxyFlow and itemsReceived for one cache key, either by replaying items read from the
 * cache or by collecting the upstream flow and saving what it gathered. run reads first. On a hit
 * it emits the cached items, appends them to itemsReceived and marks the stream completed. On a
 * miss it collects through CachedItemCollector, marks completion even on failure, then writes
 * itemsReceived on the IO dispatcher. A null cacheKey skips both the read and the write, so the
 * flow is always collected.
 */
package xyz.ralrilia.regulib

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

class CachedFlowCollector<T : Any>(
    private val cacheKey: String?,
    private val cache: FlowCache,
    private val itemsReceived: MutableList<T>,
    private val streamCompletedFlow: MutableStateFlow<Boolean>,
    private val flow: Flow<T>,
    private val proxyFlow: MutableSharedFlow<T>,
    private val collectionLock: Mutex,
) {
    suspend fun run() {
        Log.d("FlowCache", "Starting collection of flow for cache key $cacheKey")
        Log.d("FlowCache", "Reading cached items for key $cacheKey")

        val cached = readCached()

        if (cached != null) {
            Log.d("FlowCache", "Replaying cached items for key $cacheKey")
            for (item in cached) { proxyFlow.emit(item) }
            itemsReceived.addAll(cached)
            // Completion is flagged only after every cached item has been emitted and recorded.
            streamCompletedFlow.value = true

        } else {
            Log.d("FlowCache", "No cached items found for key $cacheKey, collecting from flow")
            try {
                flow.collect(CachedItemCollector(
                    collectionLock = collectionLock,
                    itemsReceived = itemsReceived,
                    proxyFlow = proxyFlow,
                ))
            } finally {
                // Set once collect ends; if the flow throws, the stream is still marked completed
                // and nothing is written to the cache.
                streamCompletedFlow.value = true
            }

            // Only freshly collected items are written back; replayed items are already cached
            if (cacheKey != null) {
                // A failed write is only logged, so run still returns normally after the items
                // were delivered.
                try {
                    Log.d("FlowCache", "Writing cached items for key $cacheKey")
                    withContext(Dispatchers.IO) {
                        cache.writeCachedItems(cacheKey, itemsReceived)
                    }
                } catch (e: Exception) {
                    Log.w("FlowCache", "Failed to write cached items for key $cacheKey", e)
                }
            }
        }
    }

    /**
     * A null result, whether from a missing key or a failed read, sends run down the path that
     * collects the flow.
     */
    private suspend fun readCached(): List<T>? {
        return if (cacheKey != null) {
            try {
                withContext(Dispatchers.IO) {
                    cache.readCachedItems<T>(cacheKey)
                }
            } catch (e: Exception) {
                Log.w("FlowCache", "Failed to read cached items for key $cacheKey, reproducing cache", e)
                null
            }
        } else {
            null
        }
    }
}
