/*
 * Checks how the two dynamic grid layouts place five Text cells in a 300 dp square, by counting
 * the distinct left and top edges of the cells. Each test hands a layout to columnsAndRowsOf,
 * which sets it as the activity's content, waits for the last cell to appear and reads every
 * cell's bounds in the root.
 */
package xyz.ralrilia.regulib.compose.components

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import xyz.ralrilia.node
import xyz.ralrilia.texts
import xyz.ralrilia.waitUntil

@RunWith(RobolectricTestRunner::class)
class GridTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own activity, already
     * started and resumed by setup().
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /**
     * The columns and rows that five cells take: the distinct left and top edges of their cells.
     */
    private fun columnsAndRowsOf(grid: @Composable (List<Int>, @Composable (Int, Modifier) -> Unit) -> Unit): Pair<Int, Int> {
        activity.setContent { grid((1..5).toList()) { number, modifier -> Text("cell $number", modifier) } }
        // Waiting for cell 5 means all five cells are laid out before their bounds are read.
        waitUntil { "cell 5" in activity.texts }
        val bounds = (1..5).map { activity.node("cell $it").boundsInRoot }
        // Cells in one column share a left edge and cells in one row share a top edge, so the
        // distinct counts give the grid's shape: three cells per row gives three lefts and two
        // tops, that is 3 to 2.
        return bounds.map { it.left }.distinct().size to bounds.map { it.top }.distinct().size
    }

    @Test
    fun columnRowGridFillsRowsOfThree() {
        // Filling rows three at a time, five cells take three columns and two rows, with cells 4
        // and 5 in the second row.
        assertEquals(3 to 2, columnsAndRowsOf { elements, content ->
            DynamicColumnRowGridLayout(Modifier.size(300.dp), elements, content)
        })
    }

    @Test
    fun rowColumnGridFillsColumnsOfThree() {
        // Filling columns three at a time instead, five cells take two columns and three rows.
        assertEquals(2 to 3, columnsAndRowsOf { elements, content ->
            DynamicRowColumnGridLayout(Modifier.size(300.dp), elements, content)
        })
    }
}
