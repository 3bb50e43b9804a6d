package xyz.ralrilia

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, and lets real time pass for work on other threads, until [condition] holds.
 */
fun waitUntil(condition: () -> Boolean) {
    // Gives up after 10 seconds of real time with an AssertionError.
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
        // Advances the main looper's clock by 20 ms, running what falls due, while the sleep below
        // lets other threads progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        Thread.sleep(5)
    }
    throw AssertionError("timed out waiting")
}

val Activity.composeRoot: ViewRootForTest
    get() {
        // Depth-first search from the decor view; the !! below throws if no Compose content was
        // set.
        fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(window.decorView)!!
    }

val Activity.nodes: List<SemanticsNode>
    get() {
        // Walks the unmerged tree, so texts inside merged nodes such as list items are still
        // found.
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return all(composeRoot.semanticsOwner.unmergedRootSemanticsNode)
    }

val SemanticsNode.texts: List<String>
    get() = config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text }

val Activity.texts: List<String> get() = nodes.flatMap { it.texts }

private fun SemanticsNode.shows(text: String) =
    text in texts || text in config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }

/**
 * Waits for, then returns, the first node that holds [text], as text or content description.
 */
fun Activity.node(text: String): SemanticsNode {
    waitUntil { nodes.any { it.shows(text) } }
    return nodes.first { it.shows(text) }
}

/**
 * Clicks the nearest clickable node that holds [text], as text or content description.
 */
fun Activity.click(text: String) {
    var node: SemanticsNode? = node(text)
    // A text node sits inside its clickable parent, so this climbs to the first ancestor with
    // OnClick; none throws.
    while (node != null && !node.config.contains(SemanticsActions.OnClick)) node = node.parent
    node!!.config[SemanticsActions.OnClick].action!!.invoke()
}

/**
 * Touches the middle of the node that shows [text]: MotionEvent [action] sent to the compose view.
 */
fun Activity.touch(text: String, action: Int) {
    val bounds = node(text).boundsInRoot
    val time = SystemClock.uptimeMillis()
    val event = MotionEvent.obtain(time, time, action, bounds.center.x, bounds.center.y, 0)
    composeRoot.view.dispatchTouchEvent(event)
    // The event is returned to the pool after dispatch, so it must not be used again.
    event.recycle()
}
