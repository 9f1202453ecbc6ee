package app.remote.ui

import androidx.compose.runtime.State

/** Reads [state]'s latest value (kind 26: the buffer size RemoteBoxContent keeps up to date). */
class StateLambda<T>(val kind: Int, private val state: State<T>) : () -> T {
    override fun invoke(): T = state.value
}
