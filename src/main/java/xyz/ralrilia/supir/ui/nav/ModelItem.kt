/*
 * Renders one row of a lazy list of models. Tapping the row opens that model's route, and a round
 * trailing button flips its favorite flag through the view model. Favorite status is read from a
 * shared set of string keys built from the brand name, category name and model identifier.
 * toggleFavorite writes back the same key, so the lookup and the write must keep one format. Click
 * lambdas are remembered against their inputs, so they are rebuilt only when those inputs change.
 */
package xyz.ralrilia.supir.ui.nav

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import xyz.ralrilia.supir.SupIRViewModel
import xyz.ralrilia.supir.irdb.SBrand
import xyz.ralrilia.supir.irdb.SCategory
import xyz.ralrilia.supir.irdb.SModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LazyItemScope.ModelItem(
    index: Int,
    items: List<SModel>,
    brand: SBrand,
    category: SCategory,
    navController: NavHostController,
    favoriteBrandModels: State<Set<String>>,
    supIRViewModel: SupIRViewModel
) {
    // items[index] throws if index falls outside the list, so the caller must pass an index taken
    // from this same list.
    val model = items[index]
    // For example, brand "Acme", category "TV" and identifier "X1" give the key "Acme//TV//X1".
    val modelKey = "${brand.name}//${category.name}//${model.identifier}"
    // Reading .value during composition subscribes this row to the set, so the row recomposes when
    // favorites change.
    val isFavorite = favoriteBrandModels.value.contains(modelKey)
    val onClick = remember(navController, brand, category, model) {
        { navigateToModel(navController, brand, category, model) }
    }
    // isFavorite is a remember key, so after the set changes the lambda is rebuilt and the next
    // tap sends the new opposite value rather than a stale one.
    val onToggleFavorite = remember(supIRViewModel, modelKey, isFavorite) {
        { toggleFavorite(supIRViewModel, modelKey, isFavorite) }
    }
    // The outer Surface makes the whole row clickable for navigation, while the nested circular
    // Surface carries the favorite toggle.
    Surface(onClick) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            ListItem(
                headlineContent = {
                    ModelHeadline(brand, category)
                },
                supportingContent = {
                    ModelSupporting(model)
                },
                leadingContent = {
                    ModelLeading()
                },
                trailingContent = {
                    Surface(
                        onClick = onToggleFavorite,
                        modifier = Modifier.size(40.dp),
                        shape = CircleShape
                    ) {
                        FavoriteIcon(isFavorite)
                    }
                }
            )
            // A divider is drawn under every row, including the last.
            HorizontalDivider()
        }
    }
}

/**
 * Only the brand name, category name and model identifier go into the route, not the objects
 * themselves.
 */
internal fun navigateToModel(navController: NavHostController, brand: SBrand, category: SCategory, model: SModel) {
    navController.navigate(ModelRoute(brand.name, category.name, model.identifier))
}

/**
 * Sends the negation of the status seen at composition; for example, isFavorite true sends false,
 * which unsets that key.
 */
internal fun toggleFavorite(supIRViewModel: SupIRViewModel, modelKey: String, isFavorite: Boolean) {
    supIRViewModel.setFavorite(modelKey, !isFavorite)
}

@Composable
internal fun ModelHeadline(brand: SBrand, category: SCategory) {
    Text("${brand.name} ${category.name}")
}

@Composable
internal fun ModelSupporting(model: SModel) {
    Text("Model ${model.identifier}")
}

@Composable
internal fun ModelLeading() {
    Icon(Icons.Filled.Settings, contentDescription = null)
}

@Composable
internal fun FavoriteIcon(isFavorite: Boolean) {
    Icon(
        if (isFavorite) Icons.Filled.Star else Icons.Outlined.Star,
        contentDescription = if (isFavorite) "Remove from favorites" else "Add to favorites",
        // Filled.Star and Outlined.Star share one path in material-icons-core, so only the tint
        // tells a favorite from a plain model on screen.
        tint = if (isFavorite) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
    )
}
