@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.remote.ui

import androidx.datastore.core.Data
import androidx.datastore.core.Final
import androidx.datastore.core.ReadException
import androidx.datastore.core.State
import androidx.datastore.core.UnInitialized
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that maps each value before passing it downstream; [kind] selects the mapping.
 */
internal class MappingCollector(
    private val downstream: FlowCollector<Any?>,
    private val kind: Int,
) : FlowCollector<Any?> {
    /**
     * Kinds 0 and 1 pass on one field of ControllerUiState. Other kinds unwrap a DataStore State:
     * data passes on, a read error is rethrown, and Final or UnInitialized throws
     * IllegalStateException.
     */
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> downstream.emit((value as ControllerUiState).remotePcKeyboardResets)
            1 -> downstream.emit((value as ControllerUiState).remoteDisplayFrameRate)
            else ->
                downstream.emit(
                    when (val state = value as State<*>) {
                        is ReadException<*> -> throw state.readException
                        is Data<*> -> state.value
                        is Final<*>, is UnInitialized ->
                            throw IllegalStateException(
                                "This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542",
                            )
                    },
                )
        }
    }
}
