package xyz.ralrilia.regulib.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Grid cell: the index is not used; every cell draws the same gray box, with the 1.dp padding
 * leaving a gap that shows the parent's background.
 */
@Suppress("ktlint:standard:multiline-expression-wrapping", "ktlint:standard:function-naming")
private val columnRowGridCell: @Composable (Int, Modifier) -> Unit = { number, modifier: Modifier ->
    Box(
        modifier =
            modifier
                .fillMaxSize()
                .padding(1.dp)
                .background(Color.Gray),
    )
}

/**
 * Builds one line of numColumns cells from columnRowGridCell; with numColumns of 0 or less the
 * range is empty and no cells are passed. Example: 3 gives [1, 2, 3].
 */
@Suppress("ktlint:standard:multiline-expression-wrapping", "ktlint:standard:function-naming")
private val columnRowGridSample: @Composable (Int, Modifier) -> Unit = { numColumns, modifier: Modifier ->
    DynamicColumnRowGridLayout(
        modifier =
            modifier
                .background(Color.DarkGray)
                .padding(1.dp),
        elements = (1..numColumns).toList(),
        columnRowGridCell,
    )
}

/**
 * Same cell as columnRowGridCell, kept separate for the row-based grid built in
 * rowColumnGridSample.
 */
@Suppress("ktlint:standard:multiline-expression-wrapping", "ktlint:standard:function-naming")
private val rowColumnGridCell: @Composable (Int, Modifier) -> Unit = { number, modifier: Modifier ->
    Box(
        modifier =
            modifier
                .fillMaxSize()
                .padding(1.dp)
                .background(Color.Gray),
    )
}

/**
 * Row-based counterpart of columnRowGridSample: numRows of 4 gives elements [1, 2, 3, 4], each
 * drawn by rowColumnGridCell.
 */
@Suppress("ktlint:standard:multiline-expression-wrapping", "ktlint:standard:function-naming")
private val rowColumnGridSample: @Composable (Int, Modifier) -> Unit = { numRows, modifier: Modifier ->
    DynamicRowColumnGridLayout(
        modifier =
            modifier
                .background(Color.DarkGray)
                .padding(1.dp),
        elements = (1..numRows).toList(),
        rowColumnGridCell,
    )
}
