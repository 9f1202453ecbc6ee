package app.remote.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.haptics.ActionHaptics
import app.haptics.ActionType
import com.obdavan.remote.controller.ControllerViewModel
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The suspend block that ConnectionGate launches ([kind] 4, REFRESH_THEN_DECIDE): the LAN and the account's hosts
 * are refreshed, then the host [device] opens ([onTap] with its id) when a route reaches it now; else the tap is
 * refused as offline (a warning tick, [retryCount] one up). The pending tap ([lastMessage]) clears at the end either
 * way. [continuation] is the frame's slot; the block takes none.
 */
@Suppress("UNUSED_PARAMETER")
class ControllerCoroutine4(
    val viewModel: ControllerViewModel,
    val device: DiscoveredDeviceUi,
    val onTap: (Any?) -> Any?,
    val lastMessage: MutableState<Any?>,
    val logger: ActionHaptics,
    val retryCount: MutableIntState,
    continuation: Continuation<*>?,
    val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The LAN refresh gets at most 5 s, as a connect's refresh does (RemoteConnectCoroutine).
            withTimeoutOrNull(5000L) { DeviceRefreshCoroutine(viewModel).refreshHosts() }
            DeviceRefreshCoroutine(viewModel).refreshDevice()
            val current = viewModel.uiState.value.devices.firstOrNull { it.deviceId == device.deviceId }
            if (current != null && !current.busy && !isNonLocalConnection(current)) {
                onTap(current.deviceId)
            } else {
                logger.perform(ActionType.WARNING)
                retryCount.intValue += 1
            }
        } finally {
            lastMessage.value = null
        }
    }
}
