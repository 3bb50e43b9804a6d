/*
 * Serializable destination naming one function by brand, category, model and function identifiers,
 * without implementing RouteWithTopBar.
 */
package xyz.ralrilia.supir.ui.nav

import kotlinx.serialization.Serializable

@Serializable
data class FunctionRoute(
    val brandName: String,
    val categoryName: String,
    val modelIdentifier: String,
    val functionIdentifier: String
)
