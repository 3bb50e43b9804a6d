/*
 * Acts as a factory function that builds a FlowCache from the constructor's Context, not invoke's
 * argument.
 */
package xyz.ralrilia.regulib

import android.content.Context

internal class CachedFlowCacheFactory(private val context: Context) : (Context) -> FlowCache {
    override fun invoke(input: Context): FlowCache {
        return FlowCache(context)
    }
}
