package viewport

import androidx.compose.runtime.Composable
import app.ui.ViewportState

/**
 * The intro animation's host over the main content (MainContentLambda kind 0 draws it last). Guess: the intro's own
 * drawing (IdleState.ViewportOverlay) is not in the tree, so the host draws nothing; it only reads whether the intro
 * shows, so that a change recomposes it.
 */
@Composable
fun ViewportHost(state: ViewportState) {
    if (state.isVisible.value) Unit
}
