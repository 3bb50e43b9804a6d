package xyz.ralrilia.supir.ui.nav

import kotlinx.serialization.Serializable

/**
 * The start screen: every brand.
 */
@Serializable
data object AllBrandsRoute : RouteWithTopBar {
    /**
     * A fixed title, as this route has no brand or model to name.
     */
    override val topBarTitle: String
        get() = "Select brand"
}
