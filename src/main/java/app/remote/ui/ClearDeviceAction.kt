/*
 * Runs as a no-argument callback that selects a device and clears the device and error states.
 * Kind 0 selects first and clears afterwards, while any other kind clears first, selects, then
 * starts a RemoteConnectCoroutine with 0 as its third argument.
 */
package app.remote.ui

import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.launch

internal class ClearDeviceAction(
    private val kind: Int,
    private val viewModel: ControllerViewModel,
    private val deviceId: String,
    private val deviceState: MutableState<Any?>,
    private val errorState: MutableState<Any?>,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                viewModel.selectDevice(deviceId)
                deviceState.value = null
                errorState.value = null
            }
            else -> {
                deviceState.value = null
                errorState.value = null
                viewModel.selectDevice(deviceId)
                // The launch belongs to viewModelScope, so the connection attempt is cancelled
                // when that scope is.
                viewModel.viewModelScope.launch { RemoteConnectCoroutine(viewModel, deviceId, 0).run() }
            }
        }
    }
}
