package app.remote.ui

import W.c_2
import W.d_2
import p5.x

/**
 * Kinds 0 and 1 both cast target to c_2. Any other kind casts it to a function instead.
 */
class PulseCoroutine(
    private val kind: Int,
    private val enabled: Boolean,
    private val target: Any,
) {

    suspend fun run() {
        when (kind) {
            0, 1 -> {
                val alpha = target as c_2
                if (enabled) {
                    alpha.c(0.0f, d_2.p(140))
                } else {
                    alpha.e(1.0f)
                }
            }

            else -> {
                val action = target as () -> Unit
                // enabled never changes, so once entered this loop ends only if a call throws.
                while (enabled) {
                    x.j(1_000L)
                    action()
                }
            }
        }
    }
}
