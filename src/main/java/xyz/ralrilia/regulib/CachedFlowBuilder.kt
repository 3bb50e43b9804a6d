/*
 * Turns one source flow into a replayable flow for a cache entry. Each invoke call creates its own
 * item list, replaying proxy flow, completion flag and mutex. It hands them to
 * CalculateCachedFlowLambda, which it launches in the cache's collection scope. The returned
 * channel flow forwards live items from the proxy flow until the flag turns true. It then sends
 * any items in the list past those already forwarded, or it sends the whole list at once if the
 * stream had already completed.
 */
package xyz.ralrilia.regulib

import android.util.Log
import kotlin.reflect.KClass
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class CachedFlowBuilder(
    private val cache: FlowCache,
    private val cacheKey: String,
    private val flow: Flow<Any?>,
) : (Pair<KClass<*>, String>) -> Flow<Any?> {
    /**
     * Each call builds fresh state and launches a new job, so separate calls share no items.
     */
    override operator fun invoke(key: Pair<KClass<*>, String>): Flow<Any?> {
        val mutex = Mutex()
        val itemsReceived = ArrayList<Any?>()
        val proxyFlow = MutableSharedFlow<Any?>(
            replay = Int.MAX_VALUE // must be set to at least the maximum number of items in the stream
        )

        // The subscriber reads this only once, at collection start, to pick the live path or the
        // full-list path.
        val streamCompletedFlow = MutableStateFlow(false)
        cache.collectionCoroutineScope.launch {
            CalculateCachedFlowLambda(
                cacheKey,
                cache,
                itemsReceived,
                streamCompletedFlow,
                flow,
                proxyFlow,
                mutex
            )(this)
        }

        return channelFlow {
            // Holding the lock around both send and add keeps emitted.size equal to the number of
            // items actually sent.
            val emissionLock = Mutex()
            if (!streamCompletedFlow.value) {
                Log.d("FlowCache", "NEW SUBSCRIBER: Stream not yet completed for cache key ${cacheKey}, emitting items as they come")
                val emitted = ArrayList<Any?>()
                val job = cache.collectionCoroutineScope.launch {
                    proxyFlow.collect {
                        emissionLock.withLock {
                            send(it)
                            emitted.add(it)
                        }
                    }
                }
                // Suspends until cacheFill sets streamCompletedFlow to true; the job is stopped
                // even when this subscriber is cancelled first.
                try {
                    streamCompletedFlow.waitForTrue()
                } finally {
                    job.cancelAndJoin()
                }
                // This sends items that reached itemsReceived but were not forwarded before the
                // job was cancelled. For example, 3 emitted of 5 received sends indices 3 and 4.
                if (emitted.size <itemsReceived.size) {
                    itemsReceived.subList(emitted.size, itemsReceived.size).forEach {
                        send(it)
                    }
                }
            } else {
                Log.d("FlowCache", "NEW SUBSCRIBER: Stream already completed for cache key ${cacheKey}, emitting all items")
                // The stream already completed, so the list is replayed in order with no live
                // collection.
                itemsReceived.forEach {
                    emissionLock.withLock {
                        send(it)
                    }
                }
            }
        }
    }
}
