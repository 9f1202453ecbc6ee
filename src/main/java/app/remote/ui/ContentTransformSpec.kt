/*
 * Builds the ContentTransform for an animated content change as a function object of the
 * transition scope, without reading anything from that scope: the forward case swaps content
 * instantly, and the other case fades and slides the new content in while the old content fades
 * out.
 */
package app.remote.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith

class ContentTransformSpec(
    private val forward: Boolean,
    private val durationMs: Int,
) : (AnimatedContentTransitionScope<*>) -> ContentTransform {
    override fun invoke(scope: AnimatedContentTransitionScope<*>): ContentTransform {
        if (forward) {
            // With no enter or exit animation, the new content replaces the old one at once.
            return EnterTransition.None togetherWith ExitTransition.None
        }
        // Fixed 150 ms timing that does not depend on durationMs. Integer slide start: fullWidth
        // 400 gives 400 / 4 = 100.
        return (fadeIn(animationSpec = tween(150)) +
            slideInHorizontally(animationSpec = tween(150)) { fullWidth -> fullWidth / 4 }) togetherWith
            fadeOut(animationSpec = tween(150))
    }
}
