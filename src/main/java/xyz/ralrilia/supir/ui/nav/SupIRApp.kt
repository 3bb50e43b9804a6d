/*
 * Builds the whole UI: a Scaffold whose top bar takes its title from the current route, over a
 * NavHost with one destination per route class. Routes carry only names, so each destination
 * decodes its route and searches the ViewModel's brands flow for its brand, category, model or
 * function. The FullscreenLoader shows until that search succeeds, which covers both data still
 * loading and a name not found. Favourites come from the ViewModel's StateFlow and are matched
 * back to models through their "brand//category//identifier" keys.
 */
package xyz.ralrilia.supir.ui.nav

import android.os.Vibrator
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import xyz.ralrilia.regulib.compose.firstState
import xyz.ralrilia.regulib.compose.produceState
import xyz.ralrilia.supir.R
import xyz.ralrilia.supir.SupIRViewModel
import xyz.ralrilia.supir.irdb.IRDBFunction
import xyz.ralrilia.supir.irdb.SBrand
import xyz.ralrilia.supir.irdb.SCategory
import xyz.ralrilia.supir.irdb.SModel
import xyz.ralrilia.regulib.compose.toRoute as toRouteOfDestination

/**
 * The app: a top bar with the current route's title and the way to the favourites, over a NavHost
 * with a destination for every route.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SupIRApp(supIRViewModel: SupIRViewModel = viewModel()) {
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // The route is decoded as Any and then cast; with no back stack entry yet, or a route that is
    // not a RouteWithTopBar, this gives null and the title falls back to the app name.
    val route = backStackEntry?.toRouteOfDestination<Any>() as? RouteWithTopBar
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(route?.topBarTitle ?: stringResource(R.string.app_name)) },
                actions = {
                    IconButton(onClick = { navController.navigate(FavoritesRoute) }) {
                        // The star is labelled with the favourites screen's own title.
                        Icon(Icons.Filled.Star, contentDescription = FavoritesRoute.topBarTitle)
                    }
                },
            )
        },
    ) { padding ->
        NavHost(navController, startDestination = AllBrandsRoute, modifier = Modifier.padding(padding)) {
            composable<AllBrandsRoute> {
                // The first component is the list of brands collected so far; while it is empty
                // the loader shows, so the names appear once the first brand has arrived.
                val (brands) = supIRViewModel.allBrandsFlow.produceState()
                if (brands.isEmpty()) {
                    FullscreenLoader()
                } else {
                    // Only the name is passed on; the brand screen looks the brand up again.
                    NameList(brands.map { it.name }) { navController.navigate(BrandRoute(it)) }
                }
            }
            composable<BrandRoute> {
                val brandRoute = it.toRoute<BrandRoute>()
                // firstState stays null until a brand with this name has been emitted.
                val brand = supIRViewModel.allBrandsFlow.firstState { brand -> brand.name == brandRoute.brandName }
                    ?: run {
                        FullscreenLoader()
                        // Returning early leaves only the loader in this destination.
                        return@composable
                    }
                NameList(brand.categories.map { category -> category.name }) { categoryName ->
                    navController.navigate(CategoryRoute(brand.name, categoryName))
                }
            }
            composable<CategoryRoute> {
                val categoryRoute = it.toRoute<CategoryRoute>()
                val brand = supIRViewModel.allBrandsFlow.firstState { brand -> brand.name == categoryRoute.brandName }
                // A missing brand and a missing category both end in the loader.
                val category = brand?.categories?.find { category -> category.name == categoryRoute.categoryName }
                    ?: run {
                        FullscreenLoader()
                        return@composable
                    }
                // Collected here so each model row's star redraws when the favourites change.
                val favoriteBrandModels = supIRViewModel.favoriteBrandModels.collectAsState()
                val models = category.models
                LazyColumn {
                    // Each row's key is its model's identifier, and Compose needs item keys to be
                    // unique within the list.
                    items(
                        count = models.size,
                        key = ItemKeyAt({ model -> (model as SModel).identifier }, models),
                        contentType = ItemContentTypeAt(NullItemKey, models),
                    ) { index ->
                        ModelItem(index, models, brand, category, navController, favoriteBrandModels, supIRViewModel)
                    }
                }
            }
            // ModelScreen returns a composable lambda, which is run here with this destination's
            // scope and back stack entry.
            composable<ModelRoute> { ModelScreen(supIRViewModel, navController)(this, it) }
            composable<FunctionRoute> {
                val functionRoute = it.toRoute<FunctionRoute>()
                val brand = supIRViewModel.allBrandsFlow.firstState { brand -> brand.name == functionRoute.brandName }
                // Each step of the chain may give null; the function is matched by its identifier,
                // which is its row index, because function names may repeat.
                val function = brand?.categories?.find { category -> category.name == functionRoute.categoryName }
                    ?.models?.find { model -> model.identifier == functionRoute.modelIdentifier }
                    ?.functions?.find { function -> function.identifier == functionRoute.functionIdentifier }
                    ?: run {
                        FullscreenLoader()
                        return@composable
                    }
                // The function screen is a single button, which sends the function through the
                // ViewModel's emitter.
                FunctionButton(function, supIRViewModel)
            }
            // The favourites screen is reached only through the star in the top bar.
            composable<FavoritesRoute> { Favorites(supIRViewModel, navController) }
        }
    }
}

/**
 * A list of names, each opening what it names.
 */
@Composable
private fun NameList(names: List<String>, onClick: (String) -> Unit) {
    LazyColumn {
        // The names are their own item keys, so they too must be unique within the list.
        items(
            count = names.size,
            key = ItemKeyAt({ it as String }, names),
            contentType = ItemContentTypeAt(NullItemKey, names),
        ) { index ->
            ListItem(
                headlineContent = { Text(names[index]) },
                modifier = Modifier.clickable { onClick(names[index]) },
            )
            HorizontalDivider()
        }
    }
}

/**
 * One large button: held down, it sends the function, and repeats it where the protocol repeats.
 */
@Composable
private fun FunctionButton(function: IRDBFunction, supIRViewModel: SupIRViewModel) {
    val context = LocalContext.current
    // Remembered per context, so recompositions reuse one Vibrator.
    val vibrator = remember(context) { context.getSystemService(Vibrator::class.java)!! }
    // This scope is cancelled when the button leaves the composition, and the gesture handler
    // receives it.
    val transmissionScope = rememberCoroutineScope()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Surface(
            modifier = Modifier
                .size(240.dp)
                .pointerInput(function) {
                    tapGesturesBlock(vibrator, function, context, supIRViewModel, transmissionScope)
                },
            shape = CircleShape,
            color = MaterialTheme.colorScheme.primary,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text(function.functionName, style = MaterialTheme.typography.headlineMedium)
            }
        }
    }
}

/**
 * The favourite models, each a ModelItem row that opens its model.
 */
@Composable
private fun Favorites(supIRViewModel: SupIRViewModel, navController: NavHostController) {
    val favoriteBrandModels = supIRViewModel.favoriteBrandModels.collectAsState()
    // With no favourites the screen returns before collecting the brands, so it shows the message
    // rather than the loader.
    if (favoriteBrandModels.value.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("No favorite models yet. Star a model to keep it here.")
        }
        return
    }
    val (brands) = supIRViewModel.allBrandsFlow.produceState()
    // Sorting gives the rows a stable order, which a Set lacks; "B//TV//1,2" splits into brand
    // "B", category "TV" and model "1,2". A favourite whose model is not among the brands
    // collected so far is dropped, so the list can grow while brands load.
    val favorites = favoriteBrandModels.value.sorted().mapNotNull { modelKey ->
        val (brandName, categoryName, modelIdentifier) = modelKey.split("//")
        val brand = brands.find { it.name == brandName }
        val category = brand?.categories?.find { it.name == categoryName }
        val model = category?.models?.find { it.identifier == modelIdentifier }
        if (model == null) null else Triple(brand, category, model)
    }
    LazyColumn {
        items(count = favorites.size) { index ->
            val (brand, category, model) = favorites[index]
            // ModelItem takes an index into a list, so each favourite is passed as a one-element
            // list at index 0.
            ModelItem(0, listOf(model), brand, category, navController, favoriteBrandModels, supIRViewModel)
        }
    }
}
