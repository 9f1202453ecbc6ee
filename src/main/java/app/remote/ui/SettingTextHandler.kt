/*
 * Forwards entered text to the view model's sendSignalAction, together with the
 * MagicButtonSnapshot currently held in actionState and the immediate flag fixed at construction.
 * Every mode value takes the same call. The snapshot is read at invocation time, so the latest
 * state is sent.
 */
package app.remote.ui

import androidx.compose.runtime.MutableState
import com.obdavan.remote.controller.ControllerViewModel

class SettingTextHandler(
    private val viewModel: ControllerViewModel,
    private val immediate: Boolean,
    private val actionState: MutableState<MagicButtonSnapshot?>,
    private val mode: Int,
) : (String) -> Unit {
    override fun invoke(text: String) {
        val viewModel = viewModel
        val actionState = actionState
        when (mode) {
            0 -> {
                viewModel.sendSignalAction(
                    text = text,
                    patch = actionState.value,
                    immediate = immediate,
                )
            }
            else -> {
                viewModel.sendSignalAction(
                    text = text,
                    patch = actionState.value,
                    immediate = immediate,
                )
            }
        }
    }
}
