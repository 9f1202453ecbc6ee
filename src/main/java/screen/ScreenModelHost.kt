package screen

import androidx.compose.runtime.Composable
import overlay.OverlayHost
import overlay.OverlayState

/**
 * Draws the activity's screen model over the main content (MainContentLambda kind 0 places it after the content, so
 * it sits on top). Guess: the screen model is the activity's notice state, so the host is its [OverlayHost].
 */
@Composable
fun ScreenModelHost(model: OverlayState) {
    OverlayHost(model)
}
