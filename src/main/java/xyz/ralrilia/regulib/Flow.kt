/*
 * Helpers that wait for a boolean state to turn true and merge flows by collecting each
 * concurrently.
 */
package xyz.ralrilia.regulib

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

suspend fun StateFlow<Boolean>.waitForTrue() {
    // Already true returns at once; otherwise suspends until the first true value.
    if (!this.value) {
        this.first { it }
    }
}

fun <T> Iterable<Flow<T>>.merge(): Flow<T> = channelFlow {
    coroutineScope {
        map { flow ->
            launch {
                flow.collect {
                    send(it)
                }
            }
        }.joinAll()
    }
}

fun <T> Flow<T>.merge(vararg otherFlows: Flow<T>): Flow<T> = listOf(this, *otherFlows).merge()
