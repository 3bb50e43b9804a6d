/*
 * Checks FlowCache under Robolectric. One collection of a source feeds every subscriber and is
 * kept in SQLite for a later FlowCache. Concurrent reads return the same rows. Subscribers that
 * arrive late or stop early leave nothing running, and a failing source is not kept. Before
 * reading the database or checking for leftovers, each test joins the children of the cache's
 * collection scope.
 */
package xyz.ralrilia.regulib

import android.content.ContextWrapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FlowCacheTest {
    private val items = List(5) { "item $it" }
    /**
     * Counts collections of the source, which each test expects to be exactly one.
     */
    private var collections = 0
    private val source = flow {
        collections++
        for (item in items) {
            delay(20)
            emit(item)
        }
    }

    @Test
    fun collectsOnceReplaysToEveryCollectorAndKeepsTheItemsInSqlite() = runBlocking {
        val application = RuntimeEnvironment.getApplication()
        val cache = FlowCache.of(application)
        val cached = cache.asCached(String::class, "items", source)
        val first = async(Dispatchers.IO) { cached.toList() }
        // Each item takes 20 ms, so after 50 ms about two items have been emitted and the second
        // subscriber joins mid-stream.
        delay(50)
        val second = async(Dispatchers.IO) { cache.asCached(String::class, "items", source).toList() }
        assertEquals(items, first.await())
        assertEquals(items, second.await())
        // A third collection after completion is still served from the cache.
        assertEquals(items, cached.toList())
        assertEquals(1, collections)
        // Waiting here ensures the row is in SQLite before another cache reads it.
        cache.collectionCoroutineScope.coroutineContext.job.children.toList().joinAll()

        // A ContextWrapper is a different key in FlowCache.of's map, so this is a fresh FlowCache
        // with empty in-memory state over the same database file.
        val other = FlowCache.of(ContextWrapper(application))
        assertEquals(items, other.asCached(String::class, "items", source).toList())
        // The count is still 1, so the items came from SQLite and not from the source.
        assertEquals(1, collections)
        // Rows are kept per element class: the same key of another class is not read from them
        assertEquals(listOf(7), other.asCached(Int::class, "items", flowOf(7)).toList())
    }

    @Test
    fun readersAtTheSameTimeShareTheDatabase() = runBlocking {
        val cache = FlowCache.of(RuntimeEnvironment.getApplication())
        cache.asCached(String::class, "items", flowOf(*items.toTypedArray())).toList()
        cache.collectionCoroutineScope.coroutineContext.job.children.toList().joinAll()
        // 8 coroutines on IO threads each read 50 times, all holding the read lock together.
        val reads = List(8) { async(Dispatchers.IO) { List(50) { cache.readCachedItems<String>("items") } } }
        // 8 × 50 = 400 reads, each expected to return the full list.
        assertEquals(List(8 * 50) { items }, reads.awaitAll().flatten())
    }

    @Test
    fun aSubscriberDuringTheStreamGetsEveryItemAndLeavesNothingRunning() = runBlocking {
        val cache = FlowCache.of(RuntimeEnvironment.getApplication())
        val many = List(100) { "item $it" }
        // A subscriber that holds its first item has a full channel when the stream completes
        val slow = cache.asCached(String::class, "many", flow { many.forEach { emit(it) }; delay(200) })
        assertEquals(many, slow.onEach { if (it == many[0]) delay(300) }.toList())
        // A subscriber that stops before the stream completes leaves no collector in the cache's scope
        assertEquals("item 0", cache.asCached(String::class, "first", flow { emit("item 0"); delay(200) }).first())
        // The timeout turns a leftover collector into a failure rather than a hang.
        withTimeout(5_000) { cache.collectionCoroutineScope.coroutineContext.job.children.toList().joinAll() }
    }

    @Test
    fun aSourceThatFailsStillCompletesItsSubscribersAndIsNotKept() = runBlocking {
        val cache = FlowCache.of(RuntimeEnvironment.getApplication())
        val failing = flow { emit("item 0"); delay(50); throw IllegalStateException("the source failed") }
        // The subscriber receives the item emitted before the failure and completes without an
        // exception.
        assertEquals(listOf("item 0"), withTimeout(5_000) { cache.asCached(String::class, "failing", failing).toList() })
        cache.collectionCoroutineScope.coroutineContext.job.children.toList().joinAll()
        // Null shows that nothing was stored for the failed source.
        assertEquals(null, cache.readCachedItems<String>("failing"))
    }
}
