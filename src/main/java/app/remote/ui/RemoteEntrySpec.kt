/*
 * Groups default tuning values for an enter and exit animation: the starting translation, the
 * scale and its origin, the fade span and the corner radius. It also holds the spring damping and
 * stiffness for entry, the timed exit with its cubic-bezier easing, and the scale and fade timings
 * for an underlay.
 */
package app.remote.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class RemoteEntrySpec(
    val fromTranslationX: Float = 0f,
    val fromTranslationY: Float = 1f,
    val fromScale: Float = 0.94f,
    val scaleOriginX: Float = 0.5f,
    val scaleOriginY: Float = 0f,
    val fadeUntil: Float = 0.25f,
    val corner: Dp = 24.dp,
    val enterDamping: Float = 0.86f,
    val enterStiffness: Float = 300f,
    val exitMs: Int = 300,
    val exitEasing: Easing = CubicBezierEasing(
        0.30f,
        0.00f,
        0.80f,
        0.15f
    ),
    val underlayScale: Float = 0.97f,
    val underlayScaleMs: Int = 330,
    val underlayFadeMs: Int = 160,
    val underlayFadeDelayMs: Int = 170,
    val underlayReturnMs: Int = 300
)
