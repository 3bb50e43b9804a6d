package xyz.ralrilia.supir.irdb

import android.content.Context
import android.hardware.ConsumerIrManager
import kotlin.math.roundToInt
import org.harctoolbox.ircore.IrSignal
import org.harctoolbox.irp.IrpDatabase

/**
 * A function's signal, rendered from its protocol; patterns are in microseconds.
 */
class IrpProcessor(private val irSignal: IrSignal) {
    /**
     * ConsumerIrManager takes whole hertz, so the frequency is rounded.
     */
    val frequency: Int get() = irSignal.frequencyWithDefault.roundToInt()
    val canRepeat: Boolean get() = !irSignal.repeatSequence.isEmpty

    // The first frame is the intro, or the repeat frame where the protocol has no intro (RC5, Sony)
    val initialPattern: IntArray
        get() = (if (irSignal.introSequence.isEmpty) irSignal.repeatSequence else irSignal.introSequence).toInts()
    val repeatPattern: IntArray get() = irSignal.repeatSequence.toInts()
}

object IrEncoder {
    /**
     * Loaded on the first call to getIrpProcessor, not when IrEncoder is first touched.
     */
    private val irpDatabase by lazy { IrpDatabase.newDefaultIrpDatabase() }

    /**
     * Renders the function's protocol with its device, subdevice and function numbers; null for a
     * protocol that is not known.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getIrpProcessor(function: IRDBFunction, context: Context): IrpProcessor? {
        if (!irpDatabase.isKnownExpandAlias(function.protocol)) return null
        // D, F and S are the IRP parameter names for device, function and subdevice.
        val parameters = mutableMapOf("D" to function.device, "F" to function.function)
        // A negative subdevice such as -1 is left out, so the protocol's own default for S
        // applies.
        if (function.subdevice >= 0) parameters["S"] = function.subdevice
        return IrpProcessor(irpDatabase.render(function.protocol, parameters))
    }
}

/**
 * Throws IllegalArgumentException for an unknown protocol, so both transmit functions throw before
 * sending anything.
 */
private fun irpProcessorOf(function: IRDBFunction, context: Context) = IrEncoder.getIrpProcessor(function, context)
    ?: throw IllegalArgumentException("protocol ${function.protocol} is not supported")

fun transmitInitialPattern(function: IRDBFunction, context: Context, transmitter: ConsumerIrManager) {
    val irpProcessor = irpProcessorOf(function, context)
    // The transmitter is non-null here, so the caller must have checked for an emitter.
    transmitter.transmit(irpProcessor.frequency, irpProcessor.initialPattern)
}

fun transmitRepeatPattern(function: IRDBFunction, context: Context, transmitter: ConsumerIrManager?) {
    // The protocol is checked first, so an unknown protocol throws IllegalArgumentException even
    // without an emitter.
    val irpProcessor = irpProcessorOf(function, context)
    (transmitter ?: throw IllegalStateException("this device has no IR emitter"))
        .transmit(irpProcessor.frequency, irpProcessor.repeatPattern)
}
