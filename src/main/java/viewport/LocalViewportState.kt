package viewport

import androidx.compose.runtime.staticCompositionLocalOf
import app.ui.ViewportState

/**
 * The intro animation's state, provided to the main screen content (MainContentLambda kind 0) so that it can read the
 * intro's progress; null outside that provider.
 */
val LocalViewportState = staticCompositionLocalOf<ViewportState?> { null }
