package xyz.ralrilia.regulib

import kotlin.concurrent.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * Reads a cached flow from the database.
 */
internal class CachedFlowReader(private val cache: FlowCache, private val id: String) {
    inline operator fun <reified T : Any> invoke(): List<T?>? {
        // The row key prefixes id with the JVM class name of T, so the same id under different
        // element types reads different rows.
        cache.dbLock.readLock().withLock {
            // The helper's database is shared by every reader, so it is left open after the read.
            cache.readableDatabase.let { database ->
                database.query(
                    "cache_table",
                    arrayOf("data"),
                    "id = ?",
                    arrayOf("${T::class.java.name}::$id"),
                    null,
                    null,
                    null
                ).use { cursor ->
                    if (!cursor.moveToFirst()) return null

                    // Only the first row is read, so a second row with the same id would be
                    // ignored.
                    val jsonString = cursor.getString(cursor.getColumnIndex("data"))
                    // The stored JSON must be a list of T, where elements and the whole list may
                    // be null.
                    return Json.decodeFromString(ListSerializer(Json.serializersModule.serializer<T>()).nullable, jsonString)
                }
            }
        }
    }
}
