package app.remote.input

import androidx.compose.runtime.MutableIntState

/**
 * Writes each value it is handed into [state] (e.g. the shortcut panel's height into the controller's size holder).
 * [kind] is the case number the callers pass (6 for the panel height); guess: every case only stores the value.
 */
class IntStateSetter(val kind: Int, val state: MutableIntState) : (Int) -> Unit {
    override fun invoke(value: Int) {
        state.intValue = value
    }
}
