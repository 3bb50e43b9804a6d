/*
 * Handles presses on an IR function button. Each press vibrates briefly, sends the function's
 * initial pattern once and shows a toast with the result. If the encoder says the function can
 * repeat, a job in transmissionScope keeps sending the repeat pattern while the press handler
 * waits for release, and then the job is cancelled. A failed first send ends the press, so no
 * repeat starts.
 */
package xyz.ralrilia.supir.ui.nav

import android.content.Context
import android.os.Vibrator
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import xyz.ralrilia.regulib.showToast
import xyz.ralrilia.supir.SupIRViewModel
import xyz.ralrilia.supir.irdb.IRDBFunction
import xyz.ralrilia.supir.irdb.IrEncoder
import xyz.ralrilia.supir.irdb.transmitInitialPattern
import xyz.ralrilia.supir.irdb.transmitRepeatPattern

internal suspend fun PointerInputScope.tapGesturesBlock(
    vibrator: Vibrator,
    function: IRDBFunction,
    context: Context,
    supIRViewModel: SupIRViewModel,
    transmissionScope: CoroutineScope,
) = detectTapGestures(
    onPress = {
        try {
            // Vibration errors are swallowed so that a device without vibration support does not
            // block the send.
            if (vibrator.hasVibrator()) {
                vibrator.vibrate(50L)
            }
        } catch (_: Exception) {
            /* ignore */
        }

        try {
            // send immediately, then repeat every repeat time until the button is released
            transmitInitialPattern(function, context, supIRViewModel.transmitter!!)
            context.showToast("Sent ${function.functionName} successfully.")
        } catch (e: Exception) {
            context.showToast("Failed to send ${function.functionName}: ${e.message}")
            // Returning here skips both the repeat job and the wait for release.
            return@detectTapGestures
        }

        val irpProcessor = IrEncoder.getIrpProcessor(function, context)
        if (irpProcessor != null && irpProcessor.canRepeat) {
            // Launching in a separate scope lets onPress go on to tryAwaitRelease while the
            // repeats run.
            val job = transmissionScope.launch {
                // Timing example: the first repeat starts 40 ms after the initial send, and each
                // later one starts 108 ms after the previous send finishes. A 300 ms hold gives
                // about three repeats, ignoring send time.
                delay(40L)
                while (isActive) {
                    try {
                        transmitRepeatPattern(function, context, supIRViewModel.transmitter)
                        delay(108L)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so that stopping on release ends the loop
                        // without showing a failure toast.
                        throw e
                    } catch (e: Exception) {
                        context.showToast("Failed to send ${function.functionName}: ${e.message}")
                        // A failed repeat ends only this loop. The press still waits for release,
                        // and cancelAndJoin then finds the job already finished.
                        return@launch
                    }
                }
            }

            // Suspends until release or cancel; cancelAndJoin then waits so no repeat is still
            // sending after the gesture ends, also when the gesture's coroutine is cancelled.
            try {
                tryAwaitRelease()
            } finally {
                job.cancelAndJoin()
            }
        }
    },
)
