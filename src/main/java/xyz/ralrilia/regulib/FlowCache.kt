package xyz.ralrilia.regulib

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * Keeps the items of flows in SQLite, in cache_table under "<element class name>::<key>".
 *
 * [of] gives one FlowCache per Context, and [asCached] one shared flow per element class and key.
 */
class FlowCache(context: Context) : SQLiteOpenHelper(context, "flow_cache.db", null, 1) {
    /**
     * With a SupervisorJob, one failing child cancels neither the scope nor its other children.
     */
    val collectionCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Readers share the read lock, so reads run at the same time; a write waits for all of them.
     */
    val dbLock = ReentrantReadWriteLock()
    /**
     * Keyed by class and key, so the same key under another element class gets its own flow.
     */
    private val cachedFlows = ConcurrentHashMap<Pair<KClass<*>, String>, Flow<Any?>>()

    // The element class of each key, for the members whose type parameter is erased at run time
    private val elementClasses = ConcurrentHashMap<String, KClass<*>>()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE cache_table (id TEXT PRIMARY KEY, data TEXT)")
    }

    /**
     * Version 1 is the only schema, so there is nothing to migrate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Collects [flow] once, replays its items to every collector and keeps them under [key], so a
     * later FlowCache replays them without collecting [flow].
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> asCached(elementClass: KClass<T>, key: String, flow: Flow<T>): Flow<T> {
        // Recorded before the flow is built, as readListOfId and writeListOfId throw for a key
        // with no class.
        elementClasses[key] = elementClass
        // Only the first call for a class and key builds; later calls get that flow and their
        // [flow] is never collected.
        return cachedFlows.computeIfAbsent(elementClass to key, CachedFlowBuilder(this, key, flow)) as Flow<T>
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> readListOfId(id: String): List<T>? {
        // getValue throws NoSuchElementException for a key never passed to asCached on this
        // instance.
        val elementClass = elementClasses.getValue(id)
        val data = dbLock.read {
            readableDatabase.let { db ->
                db.query("cache_table", arrayOf("data"), "id = ?", arrayOf("${elementClass.java.name}::$id"), null, null, null)
                    .use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            }
        } ?: return null
        // Throws a SerializationException if the stored text does not fit the key's current
        // element class.
        return Json.decodeFromString(listSerializer(elementClass), data) as List<T>
    }

    fun <T> readCachedItems(id: String): List<T>? = readListOfId(id)

    fun writeListOfId(id: String, data: List<Any?>) {
        val elementClass = elementClasses.getValue(id)
        val contentValues = ContentValues().apply {
            // For String items under "items" the row id is "java.lang.String::items".
            put("id", "${elementClass.java.name}::$id")
            // The element serializer is nullable, so null items are kept and come back as null.
            put("data", Json.encodeToString(listSerializer(elementClass), data))
        }
        // write releases this thread's read holds first, as a read lock can't be upgraded
        dbLock.write {
            writableDatabase.use { it.insertWithOnConflict("cache_table", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE) }
        }
    }

    fun writeCachedItems(id: String, items: List<Any?>) = writeListOfId(id, items)

    /**
     * The serializer is found from the class at run time, because T is erased; a class without one
     * throws.
     */
    private fun listSerializer(elementClass: KClass<*>) =
        ListSerializer(Json.serializersModule.serializer(elementClass.java).nullable)

    companion object {
        // Keyed by Context equality, so a ContextWrapper around the same application gets its own
        // FlowCache.
        private val caches = ConcurrentHashMap<Context, FlowCache>()

        fun of(context: Context): FlowCache = caches.computeIfAbsent(context, CachedFlowCacheFactory(context))
    }
}
