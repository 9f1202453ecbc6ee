package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel
import discovery.DiscoveredHost
import kotlinx.coroutines.flow.FlowCollector

/** Keeps each LAN host that the host session hears, with the time it was heard (DeviceRefreshCoroutine prunes by it); the main list shows it. */
internal class HostEventCollector(
    private val viewModel: ControllerViewModel,
) : FlowCollector<DiscoveredHost> {
    override suspend fun emit(value: DiscoveredHost) {
        val deviceId = value.payload.identity.deviceId
        viewModel.lanHosts[deviceId] = value
        viewModel.hostLastSeen[deviceId] = System.currentTimeMillis()
        viewModel.publishDevices()
    }
}
