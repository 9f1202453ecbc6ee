package app.remote.ui

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that maps each value before passing it downstream; [kind] selects the mapping.
 */
internal class MappingCollector(
    private val downstream: FlowCollector<Any?>,
    private val kind: Int,
) : FlowCollector<Any?> {
    /**
     * Kind 0 passes on remotePcKeyboardResets of each ControllerUiState, any other kind its
     * remoteDisplayFrameRate. (The DataStore-state kind copied the library's own unwrapping and
     * is gone: DataStore's data flow already does it.)
     */
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> downstream.emit((value as ControllerUiState).remotePcKeyboardResets)
            else -> downstream.emit((value as ControllerUiState).remoteDisplayFrameRate)
        }
    }
}
