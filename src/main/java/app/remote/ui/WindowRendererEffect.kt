/*
 * Runs one of two effects, chosen by mode. Mode 0 hides the window's system bars when enabled and
 * returns a SessionDisposable. Any other mode sets a FrameRenderView's clipping, scaling and touch
 * handling and returns Unit. target and extra hold different types in each mode, so the casts need
 * the caller to pair mode with matching arguments.
 */
package app.remote.ui

import android.graphics.Rect
import android.view.View
import android.view.Window
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import org.webrtc.RendererCommon

class WindowRendererEffect(
    val mode: Int,
    val target: Any?,
    val extra: Any?,
    val enabled: Boolean
) : Function1<Any?, Any?> {
    override operator fun invoke(videoOrController: Any?): Any? {
        return when (mode) {
            0 -> {
                val window = target as Window?
                val view = extra as View
                // A null window gives no controller, so nothing is hidden and the saved behavior
                // is null.
                val controller = window?.let { WindowInsetsControllerCompat(it, view) }
                // The behavior is read before any change, so the disposable receives the one that
                // was in place.
                val savedSystemBars = controller?.systemBarsBehavior
                if (enabled) {
                    // Hide the system bars; a swipe shows them again for a moment.
                    controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    controller?.hide(WindowInsetsCompat.Type.systemBars())
                }
                SessionDisposable(enabled, controller, savedSystemBars)
            }
            else -> {
                // A null Rect clears any clipping on the view.
                val clipBounds = target as Rect?
                val touchHandler = extra as View.OnTouchListener?
                val view = videoOrController as FrameRenderView
                view.clipBounds = clipBounds
                view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                // Touches reach the handler only while enabled; otherwise the listener is removed.
                view.setOnTouchListener(if (!enabled) null else touchHandler)
                Unit
            }
        }
    }
}
