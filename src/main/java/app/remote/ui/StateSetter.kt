/*
 * Picks one of three state updates by index: an Offset is stored with a viewport rectangle, a
 * String replaces host and value, and a SettingsTab resets host and fallback.
 */
package app.remote.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import remote.session.ViewportRect

class StateSetter(
    private val hostState: MutableState<Any?>,
    private val fallbackState: MutableState<Any?>,
    private val valueState: MutableState<Any?>,
    private val index: Int,
) : Function1<Any, Any> {

    override fun invoke(a0: Any): Any = when (index) {
        0 -> (a0 as Offset).let {
            // hostState is preferred; fallbackState is used only when hostState is null, and both
            // may be null.
            val host = (hostState.value as ViewportRect?) ?: (fallbackState.value as ViewportRect?)
            valueState.value = host to it
            Unit
        }
        1 -> (a0 as String).let {
            hostState.value = it
            fallbackState.value = null
            valueState.value = it
            Unit
        }
        else -> (a0 as SettingsTab).let {
            hostState.value = null
            fallbackState.value = false
            valueState.value = it
            Unit
        }
    }
}
