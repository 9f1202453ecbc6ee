package app.remote.ui

import androidx.compose.animation.core.Animatable
import Animatable
import W.d_2
import W.x

class FadeCoroutine(
    private val kind: Int,
    private val animator: c_2,
) {

    suspend fun run() {
        // Kind 0 goes to 1.0 over 180. Any other kind calls c with 0.0 and no spec.
        when (kind) {
            0 ->
                animator.c(
                    1.0f,
                    d_2.p(
                        180,
                        0,
                        x.b,
                    ),
                )

            else -> animator.c(0.0f)
        }
    }
}
