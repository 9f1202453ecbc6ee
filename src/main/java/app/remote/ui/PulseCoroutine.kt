/*
 * Runs one suspend action on an opaque target whose type depends on kind. The animation kinds
 * either fade the alpha out or reset it to full at once. The other kind keeps calling a callback
 * once a second, and only stops when its coroutine is cancelled.
 */
package app.remote.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/**
 * Kinds 0 and 1 both cast target to an Animatable. Any other kind casts it to a function instead.
 */
class PulseCoroutine(
    private val kind: Int,
    private val enabled: Boolean,
    private val target: Any,
) {

    suspend fun run() {
        when (kind) {
            0, 1 -> {
                val alpha = target as Animatable<Float, AnimationVector1D>
                if (enabled) {
                    // Enabled fades to transparent over 140 ms; disabled sets the alpha to 1.0
                    // immediately, with no animation.
                    alpha.animateTo(0.0f, tween(140))
                } else {
                    alpha.snapTo(1.0f)
                }
            }

            else -> {
                val action = target as () -> Unit
                // Because enabled is fixed at construction, this loop either never runs or only
                // ends when cancellation makes delay throw.
                while (enabled) {
                    delay(1_000L)
                    action()
                }
            }
        }
    }
}
