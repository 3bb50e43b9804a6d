/*
 * Sends a NavController to a route after clearing the back stack, by popping up to and including
 * the graph's start destination.
 */
package xyz.ralrilia.regulib.compose

import androidx.navigation.NavController
import androidx.navigation.NavOptionsBuilder

private fun getWithoutHistory(controller: NavController): NavOptionsBuilder.() -> Unit = {
    // clear back stack
    popUpTo(controller.graph.startDestinationId) {
        // Inclusive pops the start destination too, so only the new route is left on the stack.
        inclusive = true
    }
    launchSingleTop = true
}

fun NavController.navigateWithoutHistory(route: String) {
    navigate(route, getWithoutHistory(this))
}
