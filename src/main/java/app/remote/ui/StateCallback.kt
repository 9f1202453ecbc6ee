package app.remote.ui

import androidx.compose.runtime.State

/** Calls the latest callback held in [state] (kind 21: RemoteBoxContent's frame event callback). */
class StateCallback<T>(val kind: Int, private val state: State<(T) -> Unit>) : (T) -> Unit {
    override fun invoke(value: T) {
        state.value(value)
    }
}
