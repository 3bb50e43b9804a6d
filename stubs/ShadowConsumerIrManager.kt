package xyz.ralrilia.supir.stubs

import android.content.Context
import android.hardware.ConsumerIrManager
import android.util.Log
import java.util.Collections
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the phone's IR emitter, a device that Robolectric does not have: a shadow of
 * ConsumerIrManager that is there for the app, and records and logs each transmission instead of
 * sending it. Registered in src/test/resources/robolectric.properties.
 */
@Implements(ConsumerIrManager::class)
class ShadowConsumerIrManager {
    data class Transmission(val frequency: Int, val pattern: List<Int>)

    @Implementation
    fun __constructor__(context: Context) = Unit

    @Implementation
    fun transmit(carrierFrequency: Int, pattern: IntArray) {
        Log.i("ShadowConsumerIrManager", "transmit at $carrierFrequency Hz: ${pattern.joinToString()}")
        transmissions += Transmission(carrierFrequency, pattern.toList())
    }

    companion object {
        val transmissions: MutableList<Transmission> = Collections.synchronizedList(mutableListOf())
    }
}
