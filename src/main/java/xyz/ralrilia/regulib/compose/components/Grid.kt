package xyz.ralrilia.regulib.compose.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * The number of lines of a near-square grid for [count] cells: 5 cells take 3 lines of up to 3.
 */
private fun gridLines(count: Int) = ceil(sqrt(count.toDouble())).toInt().coerceAtLeast(1)

/**
 * Lays [elements] out as a near-square grid of rows, filled row by row; [content] draws each
 * element with the Modifier that sizes its cell.
 */
@Composable
fun <T> DynamicColumnRowGridLayout(
    modifier: Modifier = Modifier,
    elements: List<T>,
    content: @Composable (T, Modifier) -> Unit,
) {
    // The element count decides the line length: 5 elements give columns of 3, so rows of 3 and 2.
    val columns = gridLines(elements.size)
    Column(modifier) {
        // chunked needs a size of at least 1; gridLines gives 1 for an empty list, which then
        // yields no rows.
        elements.chunked(columns).forEach { row ->
            Row(Modifier.weight(1f).fillMaxWidth()) {
                row.forEach { content(it, Modifier.weight(1f)) }
                // Spacers pad a short last row, so its cells keep the width of the cells in full
                // rows.
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Lays [elements] out as a near-square grid of columns, filled column by column; [content] draws
 * each element with the Modifier that sizes its cell.
 */
@Composable
fun <T> DynamicRowColumnGridLayout(
    modifier: Modifier = Modifier,
    elements: List<T>,
    content: @Composable (T, Modifier) -> Unit,
) {
    val rows = gridLines(elements.size)
    Row(modifier) {
        elements.chunked(rows).forEach { column ->
            Column(Modifier.weight(1f).fillMaxHeight()) {
                column.forEach { content(it, Modifier.weight(1f)) }
                // Spacers pad a short last column, so its cells keep the height of the cells in
                // full columns.
                repeat(rows - column.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
