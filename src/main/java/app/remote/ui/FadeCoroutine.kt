/*
 * Drives one suspend animation on an Animatable held by the caller, chosen by kind. run suspends
 * until the animation ends, so it must be launched from a coroutine, and the caller reads the
 * shared animator's value while it moves.
 */
package app.remote.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween

class FadeCoroutine(
    private val kind: Int,
    private val animator: Animatable<Float, AnimationVector1D>,
) {

    suspend fun run() {
        // Kind 0 goes to 1.0 over 180. Any other kind animates to 0.0 with the default spec.
        when (kind) {
            // The tween takes 180 ms with no start delay, and LinearOutSlowInEasing makes the
            // fade-in start fast and slow down near full opacity.
            0 ->
                animator.animateTo(
                    1.0f,
                    tween(
                        180,
                        0,
                        LinearOutSlowInEasing,
                    ),
                )

            else -> animator.animateTo(0.0f)
        }
    }
}
