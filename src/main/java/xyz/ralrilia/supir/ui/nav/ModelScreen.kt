/*
 * Shows the list of IR functions for one model. It finds the brand, category and model in the view
 * model's brand flow by the names and identifier carried in a ModelRoute. Until all three are
 * found it shows a full-screen loader instead. Each row comes from ModelFunctionItem, and
 * navigateToFunction turns a chosen function into a FunctionRoute.
 */
package xyz.ralrilia.supir.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import xyz.ralrilia.regulib.compose.firstState
import xyz.ralrilia.supir.SupIRViewModel
import xyz.ralrilia.supir.irdb.IRDBFunction
import xyz.ralrilia.supir.irdb.SBrand
import xyz.ralrilia.supir.irdb.SCategory
import xyz.ralrilia.supir.irdb.SModel

class ModelScreen(
    private val supIRViewModel: SupIRViewModel,
    private val navController: NavHostController,
) {
    companion object {
        fun NavHostController.navigateToFunction(
            brand: SBrand?,
            category: SCategory?,
            model: SModel?,
            function: IRDBFunction,
        ) {
            // The !! operators throw if brand, category or model is null, so callers must pass
            // values that have already been found, as invoke does.
            navigate(FunctionRoute(brand!!.name, category!!.name, model!!.identifier, function.identifier))
        }
    }

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val route = backStackEntry.toRoute<ModelRoute>()

        // Look up the model
        val brand = supIRViewModel.allBrandsFlow.firstState { it.name == route.brandName }
        val category = brand?.categories?.find { it.name == route.categoryName }
        val model = category?.models?.find { it.identifier == route.modelIdentifier }
            ?: run {
                FullscreenLoader()
                return
            }

        val lazyListState = rememberLazyListState()

        LazyColumn(
            state = lazyListState,
            content = remember(model, navController, brand, category) { {
                // Copying to a list lets the items builder read each function by its position.
                val functions = model.functions.toList()

                items(
                    count = functions.size,
                    itemContent = ModelFunctionItem(functions, navController, brand, category, model),
                )
            } },
        )
    }
}
