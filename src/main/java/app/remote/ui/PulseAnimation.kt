/*
 * Runs a one-shot or toggle animation on a float Animatable, chosen by mode and driven by the
 * shared visible state. Mode 0 pulses from 0 to 1 once per non-null value; any other mode fades
 * according to a Boolean.
 */
package app.remote.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing

class PulseAnimation(
    private val animatable: Animatable<Float, AnimationVector1D>,
    private val visible: MutableState<Any?>,
    private val mode: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (mode == 0) {
            val visible = visible
            if (visible.value == null) return
            animatable.snapTo(0.0f)
            val animationSpec500 = tween<Float>(360, easing = LinearOutSlowInEasing)
            animatable.animateTo(1.0f, animationSpec500)
            // Clearing the value after the pulse finishes makes later calls return early until a
            // new value is set.
            visible.value = null
        } else {
            val visible2 = visible
            // Outside mode 0 the state must hold a Boolean; null or any other type makes this cast
            // throw.
            if (visible2.value as Boolean) {
                animatable.animateTo(0.0f, tween(120))
            } else {
                animatable.animateTo(1.0f, tween(160, easing = FastOutSlowInEasing))
            }
        }
    }
}
