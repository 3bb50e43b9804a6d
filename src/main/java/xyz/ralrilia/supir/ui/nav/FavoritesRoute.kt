/*
 * Serializable singleton navigation destination with a fixed top bar title.
 */
package xyz.ralrilia.supir.ui.nav

import kotlinx.serialization.Serializable

@Serializable
data object FavoritesRoute : RouteWithTopBar {
    override val topBarTitle: String
        get() = "Favorites"
}
