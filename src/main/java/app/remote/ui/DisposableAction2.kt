/*
 * Undoes one earlier registration when the effect is disposed. The mode picks how target and
 * argument are cast and what is released: a capture on the view model, a preferences listener, a
 * render view slot, an input job with its session, or a lifecycle observer. A cast that doesn't
 * match the mode throws.
 */
package app.remote.ui

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.Job

class DisposableAction2(
    val target: Any?,
    val mode: Int,
    val argument: Any?,
) : DisposableEffectResult {
    @Suppress("UNCHECKED_CAST")
    override fun dispose() {
        when (mode) {
            0 -> (target as ControllerViewModel).releaseCapture(argument as ImeState)
            1 -> (target as SharedPreferences).unregisterOnSharedPreferenceChangeListener(argument as SettingsChangeListener)
            2 -> {
                val holder = target as RenderViewHolder
                val view = argument as FrameRenderView
                // The slot is cleared only if it still holds this very view, so a view that has
                // since replaced it stays in place.
                if (holder.view === view) {
                    holder.view = null
                }
            }
            4 -> {
                // The argument is the state holding the job. A null job skips the cancel, but the
                // session is cleared either way.
                val job = (argument as MutableState<Job?>).value
                job?.cancel(null)
                (target as InputSession).clear()
            }
            // Modes 3 and 5–15 undid library registrations (transitions, insets, gestures, text
            // input); those disposers are the libraries' own.
            16 -> (target as Lifecycle).removeObserver(argument as ScreenLifecycleObserver)
            // Mode 17 and every mode not listed above both remove a session observer.
            17 -> (target as Lifecycle).removeObserver(argument as SessionLifecycleObserver)
            else -> (target as Lifecycle).removeObserver(argument as SessionLifecycleObserver)
        }
    }
}
