/*
 * Collects network-state emissions by passing each value to the view model's onNetworkChanged, in
 * the order the flow emits them.
 */
package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel
import app.network.ControllerNetworkState
import kotlinx.coroutines.flow.FlowCollector

internal class NetworkStateCollector(
    private val viewModel: ControllerViewModel,
) : FlowCollector<ControllerNetworkState> {
    override suspend fun emit(value: ControllerNetworkState) {
        viewModel.onNetworkChanged(value)
    }
}
