/*
 * Drives the whole app in Robolectric. It launches the manifest's launcher activity and moves
 * through the screens by clicking on texts, from brand to device type, model and function. The
 * tests check each screen's texts, the favorites kept by SupIRViewModel, and what holding a
 * function sends to ShadowConsumerIrManager. That shadow's companion list records every
 * transmission and is shared by all tests, so the test that counts transmissions empties it first.
 */
package xyz.ralrilia.supir

import android.app.Activity
import androidx.activity.ComponentActivity
import android.os.Vibrator
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import xyz.ralrilia.click
import xyz.ralrilia.node
import xyz.ralrilia.texts
import xyz.ralrilia.touch
import xyz.ralrilia.waitUntil
import xyz.ralrilia.supir.stubs.ShadowConsumerIrManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The Robolectric application, which provides the launch intent, system services and new
     * SupIRViewModel instances.
     */
    private val application = RuntimeEnvironment.getApplication()
    /**
     * Assigned in start() before each test runs.
     */
    private lateinit var activity: ComponentActivity

    /**
     * Starts the app as Android does, through the manifest's launcher activity.
     */
    @Before
    fun start() {
        // The intent comes from the package manager, so the test follows whatever the manifest
        // declares as launcher. The !! fails at once if the manifest declares none.
        val intent = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        // The cast to ComponentActivity gives the tests onBackPressedDispatcher.
        activity = Robolectric.buildActivity(launcher, intent).setup().get() as ComponentActivity
        // No test begins until the brand list is on screen.
        waitUntil { "Yamaha" in activity.texts }
    }

    /**
     * Clicks the texts in order and does not wait between clicks.
     */
    private fun clickThrough(vararg texts: String) = texts.forEach { activity.click(it) }

    /** The colour filter that the icon described by [description] is painted with. */
    private fun tintOf(description: String) = activity.node(description).layoutInfo.getModifierInfo()
        .map { it.modifier.toString() }.single { "colorFilter=" in it }.substringAfter("colorFilter=")

    @Test
    fun startsOnTheBrandList() {
        println("The first screen shows: ${activity.texts}")
        // The brands in asset order, followed by the screen title.
        assertEquals(listOf("LG", "Philips", "Sony", "Yamaha", "Select brand"), activity.texts)
    }

    @Test
    fun browsesFromABrandToAFunction() {
        activity.click("LG")
        waitUntil { "Select type of LG device" in activity.texts }
        assertTrue(activity.texts.containsAll(listOf("TV", "Projector")))
        activity.click("TV")
        waitUntil { "Select model of TV" in activity.texts }
        // Each model is labelled Model followed by its identifier from the assets, for example
        // 4,-1.
        assertTrue(activity.texts.containsAll(listOf("LG TV", "Model 4,-1", "Model 110,-1")))
        activity.click("Model 4,-1")
        waitUntil { "Select function of 4,-1" in activity.texts }
        // The protocol name NEC1 appears among the texts along with the four functions.
        assertTrue(activity.texts.containsAll(listOf("POWER", "VOLUME +", "VOLUME -", "MUTE", "NEC1")))
        activity.click("MUTE")
        waitUntil { "SupIR" in activity.texts }
        // The function screen shows only the function name and the title.
        assertEquals(listOf("MUTE", "SupIR"), activity.texts)
    }

    @Test
    fun keepsFavoriteModels() {
        activity.click("Favorites")
        waitUntil { "No favorite models yet. Star a model to keep it here." in activity.texts }
        // Going back from the empty favorites screen returns to the brand list.
        activity.onBackPressedDispatcher.onBackPressed()
        clickThrough("Sony", "TV")
        val plainStar = tintOf("Add to favorites")
        activity.click("Add to favorites")
        // A newly built SupIRViewModel sees the favorite, so it is stored outside this activity's
        // own view model. The key joins brand, type and model with //.
        waitUntil { "Sony//TV//1,-1" in SupIRViewModel(application).favoriteBrandModels.value }
        // After the click the icon's description becomes Remove from favorites, and its tint
        // differs from the plain star's.
        assertNotEquals(plainStar, tintOf("Remove from favorites"))
        activity.click("Favorites")
        waitUntil { "Sony TV" in activity.texts }
        activity.click("Model 1,-1")
        waitUntil { "Select function of 1,-1" in activity.texts }
        activity.onBackPressedDispatcher.onBackPressed()
        // Removing the favorite from the model screen takes Sony TV off the favorites list.
        activity.click("Remove from favorites")
        waitUntil { "Sony TV" !in activity.texts }
        assertFalse("Sony//TV//1,-1" in SupIRViewModel(application).favoriteBrandModels.value)
    }

    @Test
    fun sendsTheFunctionWhileItIsHeld() {
        // The list is shared by all tests, so it is emptied before transmissions are counted.
        ShadowConsumerIrManager.transmissions.clear()
        clickThrough("LG", "TV", "Model 4,-1", "POWER")
        waitUntil { "SupIR" in activity.texts }
        activity.touch("POWER", MotionEvent.ACTION_DOWN)
        // Holding keeps sending, and at least three transmissions must arrive before the release.
        waitUntil { ShadowConsumerIrManager.transmissions.size >= 3 }
        activity.touch("POWER", MotionEvent.ACTION_UP)
        waitUntil { true }
        val sent = ShadowConsumerIrManager.transmissions.toList().map { it.pattern.size }
        // The first transmission carries the 68-duration initial pattern and every later one the
        // 4-duration repeat pattern, the NEC1 figures that IrdbTest checks.
        assertEquals(68, sent.first())
        assertTrue(sent.drop(1).all { it == 4 })
        assertEquals("Sent POWER successfully.", ShadowToast.getTextOfLatestToast())
        // The shadow vibrator records the last vibration as 50 ms long.
        assertEquals(50L, shadowOf(application.getSystemService(Vibrator::class.java)).milliseconds)
        val released = ShadowConsumerIrManager.transmissions.size
        // With no touch for 300 ms the count must not grow, which shows that repeating stopped at
        // the release.
        Thread.sleep(300)
        waitUntil { true }
        assertEquals(released, ShadowConsumerIrManager.transmissions.size)
    }

    @Test
    fun saysWhyAFunctionCannotBeSent() {
        clickThrough("Yamaha", "Receiver", "Model 122,-1", "SLEEP")
        waitUntil { "SupIR" in activity.texts }
        activity.touch("SLEEP", MotionEvent.ACTION_DOWN)
        activity.touch("SLEEP", MotionEvent.ACTION_UP)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        // The toast's reason matches the message that IrdbTest expects when a protocol is unknown.
        assertEquals("Failed to send SLEEP: protocol Acme9 is not supported", ShadowToast.getTextOfLatestToast())
    }
}
