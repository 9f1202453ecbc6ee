package viewport

import androidx.compose.runtime.Composable
import app.ui.ViewportOverlay
import app.ui.ViewportState

/**
 * The intro animation's host over the main content (MainContentLambda kind 0 draws it last): the intro itself
 * (IdleState.ViewportOverlay), which draws while [state] shows it.
 */
@Composable
fun ViewportHost(state: ViewportState) {
    ViewportOverlay(state)
}
