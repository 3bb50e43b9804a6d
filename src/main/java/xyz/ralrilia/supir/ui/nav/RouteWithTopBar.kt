package xyz.ralrilia.supir.ui.nav

/**
 * A route whose screen names itself in the top bar.
 */
interface RouteWithTopBar {
    val topBarTitle: String
}
