package xyz.ralrilia.supir.ui.nav

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import xyz.ralrilia.supir.irdb.IRDBFunction
import xyz.ralrilia.supir.irdb.SBrand
import xyz.ralrilia.supir.irdb.SCategory
import xyz.ralrilia.supir.irdb.SModel
import xyz.ralrilia.supir.ui.nav.ModelScreen.Companion.navigateToFunction

/**
 * The row of the model screen's function at an index; tapping it opens the function.
 */
internal fun ModelFunctionItem(
    functions: List<IRDBFunction>,
    navController: NavHostController,
    brand: SBrand?,
    category: SCategory?,
    model: SModel,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val function = functions[index]
    ListItem(
        headlineContent = { Text(function.functionName) },
        supportingContent = { Text(function.protocol) },
        modifier = Modifier.clickable { navController.navigateToFunction(brand, category, model, function) },
    )
    HorizontalDivider()
}
