package xyz.ralrilia.regulib

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * Runs a collection of [flow] for the [cache].
 *
 * If items are cached under [cacheKey], they are replayed into [proxyFlow] and [flow] is not collected. Otherwise
 * [flow] is collected and the received items are written back to the cache.
 *
 * [itemsReceived] contains the data from the flow so far after the collection has completed.
 *
 * [streamCompletedFlow] is set to true after all items have been emitted
 *
 * @param T The type of the flow items
 */
internal suspend inline fun <reified T> runCachedFlowCollection(
    cacheKey: String?,
    cache: FlowCache,
    flow: Flow<T>,
    itemsReceived: MutableList<T>,
    proxyFlow: MutableSharedFlow<T>,
    streamCompletedFlow: MutableStateFlow<Boolean>,
    collectionLock: Mutex,
) {
    Log.d("FlowCache", "Starting collection of flow for cache key $cacheKey")
    Log.d("FlowCache", "Reading cached items for key $cacheKey")

    // A null key skips the cache entirely; a read failure is treated like a miss so the flow is
    // collected again.
    val cachedItems = cacheKey?.let {
        try {
            withContext(Dispatchers.IO) {
                cache.readCachedItems<T>(it)
            }
        } catch (e: Exception) {
            Log.w("FlowCache", "Failed to read cached items for key $cacheKey, reproducing cache", e)
            null
        }
    }
    if (cachedItems != null) {
        Log.d("FlowCache", "Replaying cached items for key $cacheKey")
        for (item in cachedItems) {
            proxyFlow.emit(item)
        }
        // Cached items are added only after all of them were emitted to the proxy.
        itemsReceived.addAll(cachedItems)
        streamCompletedFlow.value = true
        return
    } else {
        Log.d("FlowCache", "No cached items found for key $cacheKey, collecting from flow")
        try {
            flow.collect {
                // The lock keeps the list append and the emit together, so the list always matches
                // what was emitted.
                collectionLock.withLock {
                    itemsReceived += it
                    proxyFlow.emit(it)
                }
            }
        } finally {
            // Completion is signalled before the write-back, so a failed or slow cache write never
            // delays waiting collectors, and also when the flow throws, which skips the write-back.
            streamCompletedFlow.value = true
        }
    }

    if (cacheKey != null) {
        try {
            val elementClass = T::class.java

            // write items back to cache
            Log.d("FlowCache", "Writing cached items for key $cacheKey")
            withContext(Dispatchers.IO) {
                val reentrantLock = cache.dbLock
                val reentrantReadLock = reentrantLock.readLock()
                // read holds of this thread have to be released before the write lock can be taken
                val numReadHolds = if (reentrantLock.writeHoldCount == 0) reentrantLock.readHoldCount else 0
                // A read lock cannot be upgraded, so each of this thread's read holds is dropped
                // here; with two holds the loop unlocks twice.
                repeat(numReadHolds) {
                    reentrantReadLock.unlock()
                }
                val reentrantWriteLock = reentrantLock.writeLock()
                reentrantWriteLock.lock()
                try {
                    cache.writableDatabase.use { database ->
                        val contentValues = ContentValues().apply {
                            // The row id joins the class name and the key, so equal keys for
                            // different item types map to separate rows.
                            put("id", "${elementClass.name}::${cacheKey}")

                            val json = Json.Default
                            val elementSerializer = json.serializersModule.serializer<T>()
                            val serializedString =
                                json.encodeToString(ListSerializer(elementSerializer), itemsReceived)

                            put(
                                "data", serializedString
                            )
                        }
                        // CONFLICT_REPLACE overwrites an earlier row with the same id instead of
                        // failing.
                        database.insertWithOnConflict(
                            "cache_table", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE
                        )
                    }
                } finally {
                    // The same number of read holds is taken again before the write lock is
                    // released, so the caller's lock state is restored even if the write fails.
                    repeat(numReadHolds) {
                        reentrantReadLock.lock()
                    }
                    reentrantWriteLock.unlock()
                }
            }
        } catch (e: Exception) {
            Log.w("FlowCache", "Failed to write cached items for key $cacheKey", e)
        }
    }
}
