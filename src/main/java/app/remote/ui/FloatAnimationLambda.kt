/*
 * Starts a one-shot transition toward targetValue. It records the target as visible, stores a
 * weight and runs liveAccess from 0 to 1, with timing set by reduced motion and the weight.
 */
package app.remote.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class FloatAnimationLambda<T>(
    private val targetValue: T,
    private val weightBetween: (T, T) -> Float,
    private val reduceMotion: Boolean,
    private val liveAccess: Animatable<Float, AnimationVector1D>,
    private val willDrawVisible: MutableState<T>,
    private val animatable: MutableState<Float>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // If the target already shows, nothing restarts.
        if (willDrawVisible.value == targetValue) {
            return
        }
        // The weight must be computed from the old value, before the next line overwrites it.
        val weight = weightBetween(willDrawVisible.value, targetValue)
        willDrawVisible.value = targetValue
        animatable.value = if (reduceMotion) 0f else weight
        liveAccess.snapTo(0f)
        val duration: TweenSpec<Float> = if (reduceMotion) {
            tween(150)
        } else {
            // A weight of 0 gives 200 ms; any other weight gives 300 ms.
            val appear = weight == 0f
            tween(if (appear) 200 else 300, easing = EaseOut)
        }
        liveAccess.animateTo(1f, duration)
    }
}
