package app.remote.ui

import androidx.compose.runtime.MutableState

/**
 * The entry router's SideEffect body (ControllerScreen2, [kind] 0): after each committed composition it records
 * whether the connecting screen showed, so that the frozen screen of the exit animation matches the last live one.
 */
internal class ConnectingFlagEffect(
    private val showConnecting: Boolean,
    private val wasConnecting: MutableState<Boolean>,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        wasConnecting.value = showConnecting
    }
}
