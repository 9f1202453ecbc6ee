/*
 * Returns a lambda that, when composed, wraps the entry screen and the overlay host in AppTheme.
 * Both action objects are remembered, so recompositions reuse them until their keys change.
 */
package app.remote.ui

import actions.SessionAction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.obdavan.remote.controller.MainActivity
import overlay.OverlayHost
import overlay.OverlayState
import screens.EntryScreen
import session.SessionController

/** Root content of [MainActivity]: the themed full-size box with the entry screen and the overlay. */
internal fun mainActivityContent(
    session: SessionController,
    activity: MainActivity,
    overlayState: OverlayState,
): @Composable () -> Unit = {
    AppTheme {
        Box(modifier = Modifier.fillMaxSize()) {
            val onSessionAction = remember(session, activity) { SessionAction(session, 10, activity) }
            val onActivityAction = remember(activity) { ActivityAction(activity, 1) }
            EntryScreen(onSessionAction, onActivityAction)
            // Declared after EntryScreen inside the Box, so the overlay is drawn on top of it.
            OverlayHost(overlayState)
        }
    }
}
