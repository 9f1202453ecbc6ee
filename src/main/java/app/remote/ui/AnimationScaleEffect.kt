/*
 * Acts as a Compose disposable-effect body that registers observers and returns an object built
 * from them, with kind choosing the setup. Kind 0 adds a CameraPermissionObserver to the lifecycle
 * and registers an AppSettingsObserver, which holds a main-looper handler, for the global animator
 * duration scale setting. Any other kind adds only a ContextLifecycleObserver.
 */
package app.remote.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import app.observer.ContextLifecycleObserver

class AnimationScaleEffect(
    val lifecycle: Lifecycle,
    val context: Context,
    val state: MutableState<Any?>,
    val kind: Int,
) : (DisposableEffectScope) -> Any {
    override fun invoke(effectScope: DisposableEffectScope): Any {
        when (kind) {
            0 -> {
                val lifecycleEventObserver = CameraPermissionObserver(1, state)
                val mainHandler = Handler(Looper.getMainLooper())
                val appSettingsObserver = AppSettingsObserver(state, mainHandler, 0)
                lifecycle.addObserver(lifecycleEventObserver)
                // Passing false for notifyForDescendants limits notifications to this exact
                // setting URI.
                context.getContentResolver().registerContentObserver(Settings.Global.getUriFor("animator_duration_scale"), false, appSettingsObserver)
                return DisposableAction2(lifecycle, lifecycleEventObserver, context, appSettingsObserver, 1)
            }
            else -> {
                val lifecycleEventObserver = ContextLifecycleObserver(context, state)
                lifecycle.addObserver(lifecycleEventObserver)
                return ObserverDisposable(lifecycle, 13, lifecycleEventObserver)
            }
        }
    }
}
