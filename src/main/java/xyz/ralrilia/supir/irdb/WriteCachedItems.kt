/*
 * Stores a brand list as JSON under the same key form that ReadCachedItems queries, replacing any
 * earlier row, while holding the cache's write lock on the IO dispatcher.
 */
package xyz.ralrilia.supir.irdb

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import xyz.ralrilia.regulib.FlowCache

class WriteCachedItems(private val cache: FlowCache, private val id: String, private val data: List<SBrand>) {
    suspend fun write() {
        withContext(Dispatchers.IO) {
            val lock = cache.dbLock
            val readLock = lock.readLock()
            // Only this thread's read holds are counted. If the thread already owns the write
            // lock, the count is zero, because the write lock can be re-entered directly. For
            // example, with two read holds the code unlocks twice, writes, then relocks twice.
            val readLockHoldCount = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
            // a write lock can't be taken while read locks are held, so release them first
            repeat(readLockHoldCount) { readLock.unlock() }
            val writeLock = lock.writeLock()
            writeLock.lock()
            try {
                cache.writableDatabase.use { db ->
                    db.insertWithOnConflict(
                        "cache_table",
                        null,
                        ContentValues().apply {
                            put("id", "${SBrand::class.java.name}::$id")
                            put("data", Json.encodeToString(data))
                        },
                        SQLiteDatabase.CONFLICT_REPLACE
                    )
                }
            } finally {
                // restore the read locks for the caller before giving up the write lock
                repeat(readLockHoldCount) { readLock.lock() }
                // The read locks are taken back before the write lock is released, so no other
                // writer can get in between.
                writeLock.unlock()
            }
        }
    }
}
