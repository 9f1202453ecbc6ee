/*
 * Wraps one controller operation as a suspend function value that callers can run by a numeric
 * action code. Codes 0, 4, 5 and 6 share one branch that returns the loaded repository value.
 * Codes 1, 2, 3 and 8 run side effects and return Unit. Code 7 returns the loaded records, and any
 * code outside 0 to 8 falls through to reconnect.
 */
package app.remote.ui

import app.session.ProtocolVersion
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Suspend actions run against the controller view model, selected by [action]. */
internal class ControllerAction(
    private val viewModel: ControllerViewModel,
    private val action: Int,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? =
        when (action) {
            0, 4, 5, 6 -> viewModel.remoteRepository.load().value
            1 -> {
                // The shortcut stays ctrl-v when there is no session, no connected device, a
                // protocol other than V2, a status for another device, or no auto-paste
                // capability.
                var shortcut = "ctrl-v"
                val session = viewModel.activeSession
                if (session != null) {
                    val snapshot = session.currentState()
                    val device = snapshot.connectedDevice
                    if (device != null) {
                        val status = snapshot.remoteStatus.value
                        // Matching the status device id to the connected device stops a status
                        // from a different device from choosing the shortcut.
                        if (status.protocol == ProtocolVersion.V2 && status.deviceId == device.descriptor.id) {
                            val capabilities = status.capabilities
                            // Remotes that paste on their own get the clipboard without a key shortcut.
                            if (capabilities != null && capabilities.clipboard.autoPaste) {
                                shortcut = "paste-auto"
                            }
                        }
                    }
                }
                viewModel.inputChannel.sendShortcut(shortcut)
                // Unit is returned explicitly so this branch yields a value for the Any? result.
                Unit
            }
            2 -> {
                viewModel.inputChannel.sendClipboard()
                Unit
            }
            3 -> {
                viewModel.mediaController().start()
                Unit
            }
            // Record loading runs on the IO dispatcher, and its result is the return value.
            7 -> withContext(Dispatchers.IO) { viewModel.loadConnectionRecords() }
            8 -> {
                viewModel.mediaController().stop()
                Unit
            }
            else -> viewModel.reconnect()
        }
}
