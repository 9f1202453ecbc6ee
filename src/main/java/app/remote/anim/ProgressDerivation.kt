package app.remote.anim

import androidx.compose.runtime.State

/**
 * The entry router's derived progress (ControllerScreen2, [kind] 5): the entry transition's progress, held to 0..1,
 * which the controller body reads for its rise-in.
 */
class ProgressDerivation(private val kind: Int, private val progress: State<Float>) : () -> Float {
    override fun invoke(): Float = progress.value.coerceIn(0f, 1f)
}
