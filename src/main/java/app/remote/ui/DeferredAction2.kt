/*
 * Packs one of four deferred actions into a single no-argument callable, chosen by kind, and casts
 * outerState and innerState to whatever that kind expects. Kinds 0 and 1 pass a string to a
 * callback, kind 2 starts a desktop login capture for a listed device, and any other kind runs a
 * frame-reading loop over a connection and then closes it.
 */
package app.remote.ui

import androidx.compose.runtime.MutableState
import app.net.frames.FrameReader
import app.net.frames.FrameWriter
import app.util.Closeables
import com.obdavan.remote.controller.ControllerViewModel
import java.io.IOException

class DeferredAction2(
    val outerState: Any?,
    val kind: Int,
    val innerState: Any?,
) : () -> Unit {
    /**
     * Stores the reader as outerState and the writer as innerState under kind 3, which matches the
     * casts in the else branch.
     */
    constructor(writer: app.net.frames.FrameWriter, reader: app.net.frames.FrameReader) : this(reader, 3, writer)

    override fun invoke() {
        when (kind) {
            0 -> (innerState as MutableState<(String) -> Unit>).value(outerState as String)
            1 -> (outerState as (String) -> Unit).invoke((innerState as DiscoveredDeviceUi).deviceId)
            2 -> {
                val viewModel = outerState as ControllerViewModel
                val deviceId = (innerState as DiscoveredDeviceUi).deviceId
                val state = viewModel.uiState.value
                if (state.accountMode != "signed-in" || state.accountBusy) return
                val device = state.devices.firstOrNull { it.deviceId == deviceId && isActionable(it) }
                if (device != null) {
                    viewModel.activeCapture.launch(
                        LoginDeviceTarget(device.deviceId, device.displayName, "desktop", true)
                    )
                }
            }
            else -> {
                val writer = innerState as FrameWriter
                val reader = outerState as FrameReader
                // These defaults stay in place only if something other than an IOException escapes
                // the try, and then the connection closes with 3, 3 and no cause.
                var errorCode = 3
                var cleanup = 3
                var closeReason: Throwable? = null
                try {
                    // The first frame must be the peer's SETTINGS preface.
                    if (!reader.nextFrame(true, this)) throw java.io.IOException("Required SETTINGS preface not received")
                    while (reader.nextFrame(false, this)) {}
                    errorCode = 1; cleanup = 9
                } catch (failure: java.io.IOException) {
                    errorCode = 2; cleanup = 2; closeReason = failure
                } finally {
                    writer.closeConnection(errorCode, cleanup, closeReason)
                    Closeables.closeQuietly(reader)
                }
            }
        }
    }
}
