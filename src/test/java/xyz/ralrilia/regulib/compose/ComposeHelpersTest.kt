/*
 * Checks regulib's compose helpers in a Robolectric activity: produceState and firstState
 * following a flow, toRoute decoding type-safe routes, and navigateWithoutHistory clearing the
 * back stack.
 */
package xyz.ralrilia.regulib.compose

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.Serializable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import xyz.ralrilia.texts
import xyz.ralrilia.waitUntil

/**
 * A top-level route with one required argument.
 */
@Serializable
data class Page(val number: Int)

@RunWith(RobolectricTestRunner::class)
class ComposeHelpersTest {
    /** A nested route with only an optional argument: its route is "<outer>.Section?name={name}". */
    @Serializable
    data class Section(val name: String = "start")

    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @Test
    fun produceStateAndFirstStateFollowTheFlow() {
        /**
         * Emits 1, 2 and 3 at 10 ms intervals, so the states change over several frames.
         */
        val numbers = flow {
            for (number in 1..3) {
                delay(10)
                emit(number)
            }
        }
        activity.setContent {
            Column {
                val (items, finished) = numbers.produceState()
                Text("items $items finished $finished")
                // The first item above 1 is 2, and no item is above 3, so that state stays null
                // after the flow completes.
                Text("first ${numbers.firstState { it > 1 }}")
                Text("none ${numbers.firstState { it > 3 }}")
            }
        }
        /**
         * waitUntil runs the main looper so that the flow's emissions reach the composition.
         */
        waitUntil { "items [1, 2, 3] finished true" in activity.texts }
        /**
         * takeLast(2) relies on the Column's texts keeping their order.
         */
        assertEquals(listOf("first 2", "none null"), activity.texts.takeLast(2))
    }

    @Test
    fun toRouteDecodesTheDestinationAndNavigateWithoutHistoryClearsTheBackStack() {
        lateinit var navController: NavHostController
        activity.setContent {
            navController = rememberNavController()
            NavHost(navController, startDestination = Page(1)) {
                composable<Page> { Text("page ${it.toRoute<Page>()?.number}") }
                composable<Section> { Text("section ${it.toRoute<Section>()?.name}") }
            }
        }
        waitUntil { "page 1" in activity.texts }
        navController.navigate(Page(2))
        waitUntil { "page 2" in activity.texts }
        navController.navigate(Section("end"))
        waitUntil { "section end" in activity.texts }
        // A route given as a string, the class's qualified name followed by the required argument
        // as a path segment, here 3.
        navController.navigateWithoutHistory("${Page::class.java.name}/3")
        waitUntil { "page 3" in activity.texts }
        // No previous entry shows that the back stack was cleared.
        assertNull(navController.previousBackStackEntry)
    }
}
