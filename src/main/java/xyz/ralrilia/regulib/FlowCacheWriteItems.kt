/*
 * Stores a list of items as one JSON row keyed by the item class name and cache id, replacing any
 * existing row. The write runs under the cache's write lock; read holds the calling thread already
 * owns are dropped first, unless it already holds the write lock, and retaken afterwards.
 */
package xyz.ralrilia.regulib

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

internal class FlowCacheWriteItems(
    val cache: FlowCache,
    val id: String,
) {
    inline fun <reified T : Any> write(data: List<T>) {
        // Read holds of this thread are released first, since a read lock can't be upgraded to the write lock
        val readHolds = cache.dbLock.writeHoldCount.let { if (it == 0) cache.dbLock.readHoldCount else 0 }
        repeat(readHolds) {
            cache.dbLock.readLock().unlock()
        }

        cache.dbLock.writeLock().lock()
        try {
            cache.writableDatabase.use { db ->
                val contentValues = ContentValues().apply {
                    put("id", "${T::class.java.name}::$id")
                    put(
                        "data",
                        Json.encodeToString(
                            ListSerializer(Json.serializersModule.serializer<T>()),
                            data
                        )
                    )
                }
                db.insertWithOnConflict(
                    "cache_table",
                    null,
                    contentValues,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
        } finally {
            // Read holds are retaken before the write lock is released, a downgrade the reentrant
            // lock permits, so no other writer can get in between.
            repeat(readHolds) {
                cache.dbLock.readLock().lock()
            }
            cache.dbLock.writeLock().unlock()
        }
    }
}
