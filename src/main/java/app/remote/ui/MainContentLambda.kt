/*
 * Builds the main screen as a composable called like a function, chosen by kind. Kind 0 collects
 * the activity's two state flows and stacks the records screen content, the screen model host and
 * the viewport host in one full-size Box; every other kind wraps that same kind 0 content in
 * AppFrame.
 */
package app.remote.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.obdavan.remote.controller.MainActivity
import screen.ScreenModelHost
import viewport.LocalViewportState
import viewport.ViewportHost
import app.ui.ViewportState

/**
 * kind 0: the full-size main screen content.
 * kind 1: the kind 0 content wrapped in [AppFrame].
 */
class MainContentLambda(
    private val activity: MainActivity,
    private val viewModel: ViewportState,
    private val kind: Int,
) {
    @Composable
    operator fun invoke() {
        when (kind) {
            0 -> {
                val primary = activity.primaryState.collectAsState()
                val secondary = activity.secondaryState.collectAsState()
                // Box draws later children above earlier ones, so the viewport host sits on top.
                Box(Modifier.fillMaxSize()) {
                    // Only the records content reads viewModel through LocalViewportState; the two
                    // hosts after it get their inputs directly.
                    CompositionLocalProvider(LocalViewportState provides viewModel) {
                        ConnectionRecordsScreenContent(activity, primary, secondary, 1)()
                    }
                    ScreenModelHost(activity.screenModel)
                    ViewportHost(viewModel)
                }
            }
            else -> {
                AppFrame {
                    MainContentLambda(activity, viewModel, 0)()
                }
            }
        }
    }
}
