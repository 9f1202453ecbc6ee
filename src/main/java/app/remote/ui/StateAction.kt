package app.remote.ui

import androidx.compose.runtime.MutableState

/**
 * A button action that writes one screen state; [kind] says which write. The entry router's kinds: 19 and 20 flip
 * the controller header's two flags (its back and its menu), 21 and 23 drop the host being connected (cancel, leave
 * the controller), 22 marks the controller busy while it is being left.
 */
class StateAction(private val kind: Int, private val state: MutableState<*>) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (kind) {
            19, 20 -> (state as MutableState<Boolean>).value = !(state.value as Boolean)
            21, 23 -> (state as MutableState<String?>).value = null
            22 -> (state as MutableState<Boolean>).value = true
            else -> throw IllegalArgumentException("StateAction kind $kind")
        }
    }
}
