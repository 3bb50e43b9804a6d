package xyz.ralrilia.regulib.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull

/**
 * Displays items from a flow.
 *
 * This is much like [produceState], except that it uses a [Flow] and returns a [Pair] containing everything emitted
 * by the flow and a boolean indicating whether the flow has finished emitting items.
 */
@Composable
fun <T> Flow<T>.produceState(
    vararg keys: Any?
): Pair<List<T>, Boolean> {
    // Keyed like the producer below, so a change of keys resets the finished flag together with
    // the collected list.
    var flowFinished by remember(*keys) { mutableStateOf(false) }

    val itemState = produceState(initialValue = listOf<T>(), keys = keys) producer@{
        // Reset on every restart so a relaunch after a key change reports unfinished until the new
        // collection completes.
        flowFinished = false
        this@produceState.collect {
            // Builds a new list each emission so state sees a changed value; each item costs a
            // copy of the whole list.
            value = value + it
        }
        flowFinished = true
    }

    return itemState.value to flowFinished
}

/**
 * Displays the first item from a flow that satisfies the given [predicate], or null until such an item is emitted.
 */
@Composable
fun <T> Flow<T>.firstState(
    vararg keys: Any?,
    predicate: (T) -> Boolean
): T? {
    // Stays null until a match arrives, and stays null if the flow ends with no match.
    val firstItem by produceState<T?>(initialValue = null, keys = keys) {
        value = this@firstState.firstOrNull(predicate)
    }

    return firstItem
}
