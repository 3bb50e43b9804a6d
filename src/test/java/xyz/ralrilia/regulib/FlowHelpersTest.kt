package xyz.ralrilia.regulib

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Checks three regulib coroutine helpers: waitForTrue on a StateFlow, merge over a list or varargs
 * of flows, and blockUntilAvailable on a Semaphore.
 */
class FlowHelpersTest {
    @Test
    fun waitForTrueSuspendsUntilTheFlagIsSet() = runBlocking {
        val flag = MutableStateFlow(false)
        var passed = false
        val waiter = launch { flag.waitForTrue(); passed = true }
        // runBlocking has one thread, so yield lets the waiter run until it suspends; passed still
        // being false proves it is waiting.
        yield()
        assertFalse(passed)
        flag.value = true
        waiter.join()
        assertTrue(passed)
    }

    @Test
    fun mergeGivesTheItemsOfEveryFlow() = runBlocking {
        // Sorted because merge gives no order across flows.
        assertEquals(listOf(1, 2, 3), listOf(flowOf(1, 2), flowOf(3)).merge().toList().sorted())
        assertEquals(listOf(1, 2, 3), flowOf(1).merge(flowOf(2), flowOf(3)).toList().sorted())
    }

    @Test
    fun blockUntilAvailableWaitsForAPermitAndHandsItBack() = runBlocking {
        val semaphore = Semaphore(1)
        semaphore.acquire()
        var passed = false
        val waiter = launch { semaphore.blockUntilAvailable(); passed = true }
        yield()
        assertFalse(passed)
        semaphore.release()
        waiter.join()
        assertTrue(passed)
        // The permit is handed back, so the count returns to 1.
        assertEquals(1, semaphore.availablePermits)
    }
}
