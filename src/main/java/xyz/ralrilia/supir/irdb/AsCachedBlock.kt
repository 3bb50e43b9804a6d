package xyz.ralrilia.supir.irdb

import android.util.Log
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import xyz.ralrilia.regulib.FlowCache

class AsCachedBlock(
    private val cacheKey: String?,
    private val cache: FlowCache,
    private val itemsReceived: MutableList<SBrand>,
    private val streamCompletedFlow: MutableStateFlow<Boolean>,
    private val flow: Flow<SBrand>,
    private val proxyFlow: MutableSharedFlow<SBrand>,
    private val collectionLock: Mutex,
) {
    suspend fun run() {
        Log.d("FlowCache", "Starting collection of flow for cache key $cacheKey")
        Log.d("FlowCache", "Reading cached items for key $cacheKey")
        val cachedItems = try {
            cacheKey?.let { ReadCachedItems(cache, it).read() }
        } catch (e: Exception) {
            Log.w("FlowCache", "Failed to read cached items for key $cacheKey, reproducing cache", e)
            null
        }
        // A null here means a missing key, no stored row, or a failed read; all of these fall back
        // to collecting the source flow.
        if (cachedItems == null) {
            Log.d("FlowCache", "No cached items found for key $cacheKey, collecting from flow")
            try {
                flow.collect(CollectingEmitter(collectionLock, itemsReceived, proxyFlow))
            } finally {
                // Completion is marked before the write, so readers are not held up by database
                // I/O, and also when the flow throws, which skips the write.
                streamCompletedFlow.value = true
            }
            // save the cached items
            if (cacheKey == null) return
            try {
                Log.d("FlowCache", "Writing cached items for key $cacheKey")
                // A write failure is only logged; the collected items stay in itemsReceived.
                WriteCachedItems(cache, cacheKey, itemsReceived).write()
            } catch (e: Exception) {
                Log.w("FlowCache", "Failed to write cached items for key $cacheKey", e)
            }
        } else {
            Log.d("FlowCache", "Replaying cached items for key $cacheKey")
            // Cached items are emitted before being added to itemsReceived, and no lock is taken,
            // unlike the collecting path.
            for (item in cachedItems) proxyFlow.emit(item)
            itemsReceived.addAll(cachedItems)
            streamCompletedFlow.value = true
        }
    }
}

/**
 * Caches this brand flow on [cache] under [cacheKey]: it is collected once, or replayed from SQLite
 * where an earlier run stored it, and its brands are replayed to every collector.
 */
fun Flow<SBrand>.asCached(cache: FlowCache, cacheKey: String): Flow<SBrand> {
    val itemsReceived = mutableListOf<SBrand>()
    val proxyFlow = MutableSharedFlow<SBrand>(replay = Int.MAX_VALUE)
    val streamCompletedFlow = MutableStateFlow(false)
    cache.collectionCoroutineScope.launch {
        AsCachedBlock(cacheKey, cache, itemsReceived, streamCompletedFlow, this@asCached, proxyFlow, Mutex()).run()
    }
    return channelFlow { emitCachedBrands(proxyFlow, streamCompletedFlow, cacheKey, itemsReceived, cache) }
}
