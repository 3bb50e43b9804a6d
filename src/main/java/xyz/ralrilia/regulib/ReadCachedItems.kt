/*
 * Reads one cached list by id from cache_table under the shared read lock, decoding its JSON data
 * column.
 */
package xyz.ralrilia.regulib

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlin.concurrent.withLock

inline fun <reified T : Any> FlowCache.readCachedItems(id: String): List<T>? {
    dbLock.readLock().withLock {
        // The key is T's class name, "::" and the id, so for String and id a it is
        // java.lang.String::a.
        readableDatabase.let { db ->
            val cursor = db.query(
                "cache_table",
                arrayOf("data"),
                "id = ?",
                arrayOf("${T::class.java.name}::$id"),
                null,
                null,
                null,
            )
            cursor.use {
                // No matching row gives null; otherwise the first row's data is decoded.
                return if (cursor.moveToFirst()) {
                    val dataIndex = cursor.getColumnIndex("data")
                    val dataJson = cursor.getString(dataIndex)
                    Json.decodeFromString<List<T>?>(dataJson)
                } else {
                    null
                }
            }
        }
    }
}
