/*
 * A key function that ignores its item and always returns null.
 */
package xyz.ralrilia.supir.ui.nav

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
