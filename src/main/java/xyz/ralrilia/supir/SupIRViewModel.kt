/*
 * Holds the app state that outlives single screens: the IR emitter, the brand list read from the
 * app's assets, and the set of favourite models. The favourites live in a StateFlow that
 * composables collect, and each change is also written to shared preferences, so the set redraws
 * at once and survives restarts.
 */
package xyz.ralrilia.supir

import android.app.Application
import android.content.Context
import android.hardware.ConsumerIrManager
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import xyz.ralrilia.regulib.FlowCache
import xyz.ralrilia.supir.irdb.SBrand
import xyz.ralrilia.supir.irdb.asCached
import xyz.ralrilia.supir.irdb.irdbBrands

class SupIRViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The phone's IR emitter, or null where it has none.
     */
    val transmitter: ConsumerIrManager? = application.getSystemService(ConsumerIrManager::class.java)

    /**
     * Reads the brands from the app's assets through the application's FlowCache under the key
     * "allBrands".
     */
    val allBrandsFlow: Flow<SBrand> = irdbBrands(application.assets).asCached(FlowCache.of(application), "allBrands")

    private val preferences = application.getSharedPreferences("favorites", Context.MODE_PRIVATE)
    /**
     * Starts from the stored set, or from an empty set when none was stored.
     */
    private val mutableFavoriteBrandModels =
        MutableStateFlow(preferences.getStringSet(FAVORITE_BRAND_MODELS, null).orEmpty())

    /**
     * The favourite models, as "brand//category//identifier".
     */
    val favoriteBrandModels: StateFlow<Set<String>> = mutableFavoriteBrandModels

    fun setFavorite(modelKey: String, favorite: Boolean) {
        // Builds a new set each time, as the set from getStringSet must not be changed and
        // StateFlow emits only a value unequal to the last; favouriting "a" when the set is {a}
        // gives {a} again, so nothing is emitted.
        val favorites = favoriteBrandModels.value.let { if (favorite) it + modelKey else it - modelKey }
        mutableFavoriteBrandModels.value = favorites
        // apply writes in the background; the in-memory flow above is already up to date.
        preferences.edit().putStringSet(FAVORITE_BRAND_MODELS, favorites).apply()
    }

    private companion object {
        const val FAVORITE_BRAND_MODELS = "favoriteBrandModels"
    }
}
