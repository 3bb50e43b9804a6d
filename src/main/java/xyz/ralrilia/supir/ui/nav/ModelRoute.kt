package xyz.ralrilia.supir.ui.nav

import kotlinx.serialization.Serializable

/**
 * Locates a model by the names of its brand and category and its own identifier.
 */
@Serializable
data class ModelRoute(
    val brandName: String,
    val categoryName: String,
    val modelIdentifier: String
) : RouteWithTopBar {
    override val topBarTitle: String
        get() = "Select function of $modelIdentifier"
}
