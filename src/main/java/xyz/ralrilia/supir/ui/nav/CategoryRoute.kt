/*
 * Serializable destination keyed by brand and category, though only categoryName appears in its
 * top bar title.
 */
package xyz.ralrilia.supir.ui.nav

import kotlinx.serialization.Serializable

@Serializable
data class CategoryRoute(
    val brandName: String,
    val categoryName: String
) : RouteWithTopBar {
    override val topBarTitle: String
        get() = "Select model of $categoryName"
}
