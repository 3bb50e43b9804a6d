/*
 * Loads a stored brand list from the cache table by key, on the IO dispatcher under the cache's
 * read lock, and returns null when no row matches.
 */
package xyz.ralrilia.supir.irdb

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import xyz.ralrilia.regulib.FlowCache
import kotlin.concurrent.withLock

class ReadCachedItems(private val cache: FlowCache, private val id: String) {
    suspend fun read() = withContext(Dispatchers.IO) {
        // The read lock covers both the query and the decoding, so WriteCachedItems, which takes
        // the write lock, cannot replace the row midway.
        cache.dbLock.readLock().withLock {
            cache.readableDatabase.let { db ->
                val cursor = db.query(
                    "cache_table",
                    arrayOf("data"),
                    "id = ?",
                    arrayOf("${SBrand::class.java.name}::$id"),
                    null,
                    null,
                    null,
                )

                cursor.use {
                    if (it.moveToFirst()) {
                        val data = it.getString(it.getColumnIndex("data"))
                        Json.decodeFromString<List<SBrand>?>(data)
                    } else {
                        null
                    }
                }
            }
        }
    }
}
