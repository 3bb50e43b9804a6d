/*
 * Looks up one cache row under the cache's read lock and decodes its JSON text into a list of the
 * reified item type. A missing row gives null, and a stored JSON null also decodes to null because
 * the list serializer is made nullable.
 */
package xyz.ralrilia.regulib

import kotlin.concurrent.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

internal class FlowCacheReadItems(
    val cache: FlowCache,
    val id: String,
) {
    inline fun <reified T : Any> read(): List<T>? {
        cache.dbLock.readLock().withLock {
            cache.readableDatabase.let { db ->

                // Rows are keyed by the item class name and the cache id
                db.query(
                    "cache_table",
                    arrayOf("data"),
                    "id = ?",
                    arrayOf("${T::class.java.name}::$id"),
                    null,
                    null,
                    null
                ).use { cursor ->
                    if (cursor.moveToFirst()) {
                        val serialized = cursor.getString(cursor.getColumnIndex("data"))
                        // Decoding errors such as malformed JSON or a type mismatch are not caught
                        // here and reach the caller.
                        return Json.decodeFromString(
                            deserializer = ListSerializer(Json.serializersModule.serializer<T>()).nullable,
                            string = serialized
                        )
                    } else {
                        return null
                    }
                }
            }
        }
    }
}
