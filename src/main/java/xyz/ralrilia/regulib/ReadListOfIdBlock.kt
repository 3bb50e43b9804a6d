/*
 * Looks up the cache_table row whose id is the reified type's class name joined to id with "::",
 * and decodes its data column as a nullable list of nullable T; returns null when no row matches.
 */
package xyz.ralrilia.regulib

import kotlin.concurrent.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

class ReadListOfIdBlock(val cache: FlowCache, val id: String) {
    inline operator fun <reified T : Any> invoke(): List<T?>? {
        // The cache's read lock lets reads overlap each other but not a holder of its write lock.
        cache.dbLock.readLock().withLock {
            cache.readableDatabase.let {
                it.query(
                    "cache_table",
                    arrayOf("data"),
                    "id = ?",
                    arrayOf("${T::class.java.name}::$id"),
                    null,
                    null,
                    null
                ).use { cursor ->
                    if (cursor.moveToFirst()) {
                        val data = cursor.getString(cursor.getColumnIndex("data"))

                        // A stored JSON null also yields null, so callers cannot tell it apart
                        // from a missing row.
                        return Json.decodeFromString(ListSerializer(serializer<T>()).nullable, data)
                    } else {
                        return null
                    }
                }
            }
        }
    }
}
