package app.remote.ui

import android.graphics.RectF
import android.os.Build
import android.window.SplashScreen
import android.window.SplashScreenView
import androidx.annotation.RequiresApi
import app.ui.ViewportState
import java.time.Duration
import java.time.Instant

/**
 * Splash exit listener for the API 31+ `SplashScreen` API.
 *
 * Records the splash icon's rect in window coordinates and the time
 * elapsed since its animation started, then flags the exit on [mainState].
 */
@RequiresApi(Build.VERSION_CODES.S)
class SplashExitListener(
    val mainState: ViewportState,
) : SplashScreen.OnExitAnimationListener {
    override fun onSplashScreenExit(view: SplashScreenView) {
        val state = mainState
        // Capture the splash icon's rect in window coordinates.
        val iconView = view.iconView
        val iconAnimationStart = view.iconAnimationStart
        // Bounds are updated only for a laid-out icon. Otherwise the previous contentBounds stay.
        if (iconView != null && iconView.width > 0 && iconView.height > 0) {
            val pos = IntArray(2)
            iconView.getLocationInWindow(pos)
            state.contentBounds = RectF(
                pos[0].toFloat(),
                pos[1].toFloat(),
                (pos[0] + iconView.width).toFloat(),
                (pos[1] + iconView.height).toFloat(),
            )
        }
        // Milliseconds since the icon animation started; 990 when the
        // framework gives no start time.
        state.timeShift =
            if (iconAnimationStart != null) {
                // Clamped at zero so a start time later than now never gives a negative value.
                Duration
                    .between(iconAnimationStart, Instant.now())
                    .toMillis()
                    .toDouble()
                    .coerceAtLeast(0.0)
            } else {
                990.0
            }
        state.isPaused.value = true
        // The splash view is removed on the next animation frame, once the intro has taken over.
        view.postOnAnimation { view.remove() }
    }
}
