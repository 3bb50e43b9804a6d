/*
 * Tests the IR database layer. It loads the brand tree from the app's assets, caches that flow in
 * SQLite through FlowCache, encodes an NEC1 function into on and off durations, and sends them
 * through ConsumerIrManager. Transmissions go to ShadowConsumerIrManager's shared list, which the
 * sending test empties so that its count starts at zero. lgPower is the first LG TV function as
 * the loader reads it, and it is the known input for the encoder and sender tests.
 */
package xyz.ralrilia.supir.irdb

import android.hardware.ConsumerIrManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import xyz.ralrilia.regulib.FlowCache
import xyz.ralrilia.supir.stubs.ShadowConsumerIrManager

@RunWith(RobolectricTestRunner::class)
class IrdbTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Built by hand to equal the first function of LG's first model.
     */
    private val lgPower = IRDBFunction("0", "POWER", "NEC1", 4, -1, 8)

    @Test
    fun loadsBrandsDeviceTypesModelsAndFunctionsFromTheAssets() = runBlocking {
        val brands = irdbBrands(context.assets).toList()
        // Brands, categories, models and functions all keep their asset order.
        assertEquals(listOf("LG", "Philips", "Sony", "Yamaha"), brands.map { it.name })
        val lg = brands.first()
        assertEquals(listOf("TV", "Projector"), lg.categories.map { it.name })
        assertEquals(listOf("4,-1", "110,-1"), lg.categories.first().models.map { it.identifier })
        val functions = lg.categories.first().models.first().functions
        assertEquals(listOf("POWER", "VOLUME +", "VOLUME -", "MUTE"), functions.map { it.functionName })
        assertEquals(lgPower, functions.first())
    }

    @Test
    fun aLaterLoadReplaysTheBrandsFromSqlite() = runBlocking {
        var reads = 0
        val cache = FlowCache.of(context)
        // onStart counts every start of the source flow. asCached stores what the flow emits under
        // the key brands.
        val brands = irdbBrands(context.assets).onStart { reads++ }.asCached(cache, "brands").toList()
        // Joins every child job of the cache's collection scope, so the stored rows are complete
        // before the replay reads them.
        cache.collectionCoroutineScope.coroutineContext.job.children.toList().joinAll()
        // This source throws if it is collected, so the replay passes only if asCached answers
        // from the stored rows.
        val replayed = flow<SBrand> { throw AssertionError("the CSVs were read again") }.asCached(cache, "brands").toList()
        assertEquals(brands, replayed)
        // Both collections read the assets only once.
        assertEquals(1, reads)
        // Readers at the same time share the database, so none closes it under another
        val sameTime = List(8) { async(Dispatchers.IO) { List(20) { ReadCachedItems(cache, "brands").read() } } }
        // Each of the 160 reads returns the full brand list.
        assertEquals(List(8 * 20) { brands }, sameTime.awaitAll().flatten())
        // A slow subscriber during the stream gets every brand; one that stops early leaves nothing running
        val many = List(100) { brands[it % brands.size] }
        // The source emits 100 items, then waits 200 ms. The subscriber pauses 300 ms on every
        // item equal to the first brand, which comes back every brands.size items (25 times with 4
        // brands). Items emitted during a pause must wait for the subscriber.
        val slow = flow { many.forEach { emit(it) }; delay(200) }.asCached(cache, "many").onEach { if (it == many[0]) delay(300) }
        assertEquals(many.map { it.name }, slow.toList().map { it.name })
        // first() stops collecting after one item while the source is still in its 200 ms delay.
        assertEquals(brands[0], flow { emit(brands[0]); delay(200) }.asCached(cache, "first").first())
        // A source that fails still completes its subscribers
        assertEquals(brands.take(1), withTimeout(5_000) { flow { emit(brands[0]); delay(50); error("failed") }.asCached(cache, "failing").toList() })
        // No collection job is still running after the early stop and the failed source.
        withTimeout(5_000) { cache.collectionCoroutineScope.coroutineContext.job.children.toList().joinAll() }
    }

    @Test
    fun encodesNec1WithItsTimingAndKnowsNoUnknownProtocol() {
        val irpProcessor = IrEncoder.getIrpProcessor(lgPower, context)!!
        // The carrier frequency in Hz, the unit ConsumerIrManager takes.
        assertEquals(38400, irpProcessor.frequency)
        assertTrue(irpProcessor.canRepeat)
        val first = irpProcessor.initialPattern
        assertEquals(listOf(9024, 4512), first.take(2))
        // 16,-8, 32 bits of two durations each, the stop bit and the gap up to 108 ms
        assertEquals(68, first.size)
        // The durations are in microseconds, so the whole initial frame takes 108 ms.
        assertEquals(108000, first.sum())
        // The repeat frame's last gap also brings its sum to 108000, so repeats keep the same
        // period. 9024 and 2256 are 16 and 4 times 564.
        assertEquals(listOf(9024, 2256, 564, 108000 - 9024 - 2256 - 564), irpProcessor.repeatPattern.toList())
        // An unknown protocol gives null instead of a processor.
        assertNull(IrEncoder.getIrpProcessor(lgPower.copy(protocol = "Acme9"), context))
    }

    @Test
    fun sendsThroughTheEmitterAndSaysWhyItCannot() {
        ShadowConsumerIrManager.transmissions.clear()
        val transmitter = context.getSystemService(ConsumerIrManager::class.java)!!
        // One initial and one repeat transmission, which the shadow records in that order.
        transmitInitialPattern(lgPower, context, transmitter)
        transmitRepeatPattern(lgPower, context, transmitter)
        val irpProcessor = IrEncoder.getIrpProcessor(lgPower, context)!!
        assertEquals(
            listOf(irpProcessor.initialPattern.toList(), irpProcessor.repeatPattern.toList()),
            ShadowConsumerIrManager.transmissions.map { it.pattern },
        )
        assertEquals(setOf(38400), ShadowConsumerIrManager.transmissions.map { it.frequency }.toSet())
        // A null transmitter raises IllegalStateException.
        val noEmitter = assertThrows(IllegalStateException::class.java) { transmitRepeatPattern(lgPower, context, null) }
        assertEquals("this device has no IR emitter", noEmitter.message)
        // An unknown protocol with a working transmitter raises IllegalArgumentException.
        val unknown = assertThrows(IllegalArgumentException::class.java) {
            transmitInitialPattern(lgPower.copy(protocol = "Acme9"), context, transmitter)
        }
        assertEquals("protocol Acme9 is not supported", unknown.message)
        // Neither failure recorded a transmission, so only the two from above remain.
        assertEquals(2, ShadowConsumerIrManager.transmissions.size)
    }
}
