/*
 * Serializable navigation destination for one brand; its top bar title inserts brandName.
 */
package xyz.ralrilia.supir.ui.nav

import kotlinx.serialization.Serializable

@Serializable
data class BrandRoute(
    val brandName: String,
) : RouteWithTopBar {
    override val topBarTitle: String
        get() = "Select type of $brandName device"
}
