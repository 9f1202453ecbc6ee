package app.remote.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import android.content.Context
import android.content.SharedPreferences
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.Job

/**
 * The mode selects which registration to undo; target and argument are cast per mode, so a
 * mismatched pair throws ClassCastException.
 */
class DisposableAction(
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
                // Clear the holder only if no other view has replaced this one since.
                if (holder.view === view) {
                    holder.view = null
                }
            }
            3 -> (target as D0.h_2).a.remove((argument as D0.g_2).d)
            4 -> {
                // The pending job is cancelled before the session is cleared.
                val job = (argument as MutableState<Job?>).value
                job?.cancel(null)
                (target as InputSession).clear()
            }
            5 -> (target as W.F_2).a.m(argument as W.D_2)
            6 -> (target as W.i0_2).j.remove(argument as W.i0_2)
            7 -> {
                val owner = target as W.i0_2
                val entry = (argument as W.a0_2).b.value as W.Z_2?
                if (entry != null) {
                    owner.i.remove(entry.a)
                }
            }
            8 -> (target as W.i0_2).i.remove(argument as W.d0_2)
            9 -> {
                val holder = target as b0.p0_2
                val view = argument as View
                // Cleanup runs only when the decremented count reaches zero, so earlier disposals
                // leave the view's listeners in place.
                if (--holder.t == 0) {
                    N1.s_2.u(view, null)
                    N1.z_2.b(view, null)
                    view.removeOnAttachStateChangeListener(holder.u)
                }
            }
            10 -> (target as Context).applicationContext.unregisterComponentCallbacks(argument as b1.Q_2)
            11 -> (target as Context).applicationContext.unregisterComponentCallbacks(argument as b1.S_2)
            12 -> (target as d0.L_2).c.add(argument)
            13 -> (target as Lifecycle).removeObserver(argument as app.login.I_2)
            14 -> {
                val pressState = target as MutableState<Any?>
                val press = pressState.value as a0.m_2?
                if (press != null) {
                    val cancel = a0.l_2(press)
                    val source = argument as MutableInteractionSource?
                    source?.b(cancel)
                    pressState.value = null
                }
            }
            15 -> (target as h0.u0_2).d.remove(argument as Function1<*, *>)
            16 -> (target as Lifecycle).removeObserver(argument as ScreenLifecycleObserver)
            // Any mode above 17 also removes a SessionLifecycleObserver.
            17 -> (target as Lifecycle).removeObserver(argument as SessionLifecycleObserver)
            else -> (target as Lifecycle).removeObserver(argument as SessionLifecycleObserver)
        }
    }
}
