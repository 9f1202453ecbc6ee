@file:JvmName("RemoteScreensKt")

package app.ui

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import app.login.ActionDispatcher
import app.net.ConnectionStatus
import app.remote.ui.RemotePowerUiState
import app.net.PreviewSession
import app.net.PreviewUiState
import app.remote.ui.TitleBar
import app.remote.ui.UiCallbackDispatcher
import app.session.PreviewPort
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.R

/*
 * Rectangle data of the small pixel icons that IconPaths builds: each array is read as groups of four floats
 * (x, y, width, height) on a 24 x 24 grid.
 * A guess throughout: the first commit holds none of these arrays, so each one draws a plain shape that matches its
 * name (a frame, a globe, a card, a dot, a spinner).
 */

/** A guess: a dialog frame with a title bar. */
@JvmField
val dialogIconCoords = floatArrayOf(3f, 4f, 18f, 2f, 3f, 18f, 18f, 2f, 3f, 4f, 2f, 16f, 19f, 4f, 2f, 16f, 3f, 8f, 18f, 1f)

/** A guess: the same frame, smaller. */
@JvmField
val dialogIconCoordsSmall = floatArrayOf(6f, 7f, 12f, 2f, 6f, 15f, 12f, 2f, 6f, 7f, 2f, 10f, 16f, 7f, 2f, 10f)

/** A guess: a globe as a square ring with one meridian and one parallel. */
@JvmField
val globeCoords = floatArrayOf(4f, 4f, 16f, 2f, 4f, 18f, 16f, 2f, 4f, 4f, 2f, 16f, 18f, 4f, 2f, 16f, 11f, 4f, 2f, 16f, 4f, 11f, 16f, 2f)

/** A guess: a screen on a stand. */
@JvmField
val illustrationCoords = floatArrayOf(2f, 3f, 20f, 13f, 10f, 16f, 4f, 3f, 6f, 19f, 12f, 2f)

/** A guess: a status dot. */
@JvmField
val statusCoords = floatArrayOf(8f, 8f, 8f, 8f)

/** A guess: a spinner as four short bars around the centre. */
@JvmField
val spinnerCoords = floatArrayOf(11f, 2f, 2f, 6f, 16f, 11f, 6f, 2f, 11f, 16f, 2f, 6f, 2f, 11f, 6f, 2f)

/** The line a host's port list shows while it has no port to preview (ComposableAction2's other kind). */
@Composable
fun EmptyStateMessage(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
        Text(stringResource(R.string.main_no_ports), color = ThemeColors.textSecondary, fontSize = 13.sp)
    }
}

/** One port of a host's preview list: its number, its process and hint; a tap opens its preview ([onOpen]). */
@Composable
fun SessionRow(port: PreviewPort, onOpen: (PreviewPort) -> Unit) {
    Column(Modifier.fillMaxWidth().clickable { onOpen(port) }.padding(horizontal = 20.dp, vertical = 12.dp)) {
        Text("${port.port} · ${port.process}", color = ThemeColors.textPrimary, fontSize = 15.sp)
        port.hint?.let { Text(it, color = ThemeColors.textSecondary, fontSize = 12.sp) }
    }
}

// ---- the port preview: the entry router's PREVIEW page of a host ----

/**
 * The problem card of a port preview: why no page shows ([kind], a ConnectionStatus ordinal, and its [text]), with
 * retry ([onFirst]), back to the port list ([onSecond]), the membership offer when the relay quota is used up
 * ([onThird]) and close ([onFourth]).
 */
@Composable
fun PortCard(kind: Int, text: String, onFirst: () -> Unit, onSecond: () -> Unit, onThird: () -> Unit, onFourth: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(20.dp).background(ThemeColors.fieldBackground, RoundedCornerShape(14.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(text, color = ThemeColors.textPrimary, fontSize = 15.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (kind != ConnectionStatus.DISABLED.ordinal) {
                TextButton(onClick = onFirst) { Text(stringResource(R.string.preview_retry), color = ThemeColors.accent) }
            }
            TextButton(onClick = onSecond) { Text(stringResource(R.string.preview_ports), color = ThemeColors.accent) }
            if (kind == ConnectionStatus.QUOTA_EXHAUSTED.ordinal) {
                TextButton(onClick = onThird) { Text(stringResource(R.string.preview_upgrade), color = ThemeColors.accent) }
            }
            TextButton(onClick = onFourth) { Text(stringResource(R.string.main_back), color = ThemeColors.textSecondary) }
        }
    }
}

/**
 * The power dialog's buttons while [model] waits on the user ("authorize": allow the action, then reconnect; "confirm":
 * carry it out): cancel ([onSecondary]) and confirm ([onPrimary]), which only those two phases enable.
 */
@Composable
fun AuthorizeActions(model: RemotePowerUiState, onPrimary: () -> Unit, onSecondary: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onSecondary) { Text(stringResource(R.string.main_cancel), color = ThemeColors.textSecondary) }
        TextButton(onClick = onPrimary, enabled = model.phase == "authorize" || model.phase == "confirm") {
            Text(stringResource(R.string.common_confirm_action), color = ThemeColors.accent)
        }
    }
}

/**
 * The previewed page in the app's WebView: http://127.0.0.1:[index]/, the local end of the preview tunnel, loaded
 * again for each new [count] (PreviewUiState.reload). [onDrag] hears the WebView (null once it is gone), [onClick]
 * that the page did not load.
 */
@Composable
fun WebViewPage(index: Int, count: Int, onClick: () -> Unit, onDrag: (WebView?) -> Unit) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val webView = remember { mutableStateOf<WebView?>(null) }
    val notResponding = rememberUpdatedState(onClick)
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                webViewClient = object : WebViewClient() {
                    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                        if (request.isForMainFrame) notResponding.value()
                    }
                }
                webView.value = this
                onDrag(this)
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
    LaunchedEffect(index, count, webView.value) { webView.value?.loadUrl("http://127.0.0.1:$index/") }
    // The WebView pauses and resumes with the screen (UiCallbackDispatcher opcode 24).
    if (webView.value != null) {
        DisposableEffect(lifecycle, webView.value) { UiCallbackDispatcher(lifecycle, 24, webView).invoke(this) as DisposableEffectResult }
    }
    DisposableEffect(Unit) { onDispose { onDrag(null) } }
}

/** The port preview's screens: the preview itself ([PreviewScreen]) and its action bar ([ActionScreen]). */
object RemoteScreens {
    /**
     * The port preview of host [hostId] ([title] its name): started with the page and stopped when it is left; it
     * follows the screen's lifecycle (UiCallbackDispatcher opcode 25).
     */
    @JvmStatic
    @Composable
    fun PreviewPage(viewModel: ControllerViewModel, hostId: String, title: String, onBack: () -> Unit) {
        val session = remember(hostId) { viewModel.openPreview(hostId) }
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        DisposableEffect(session) {
            session.refreshPorts()
            onDispose { session.stop() }
        }
        DisposableEffect(lifecycle, session) { UiCallbackDispatcher(lifecycle, 25, session).invoke(this) as DisposableEffectResult }
        val state by session.state.collectAsState()
        Column(Modifier.fillMaxSize().background(ThemeColors.background)) {
            TitleBar(title, onBack)
            PreviewScreen(state, session, onBack)
        }
    }

    /**
     * What the preview shows for [state]: the page once its local port is open, why not when there is a problem, else
     * the host's ports to choose from (a tap opens one).
     */
    @JvmStatic
    @Composable
    fun PreviewScreen(state: PreviewUiState, session: PreviewSession, onClose: () -> Unit) {
        val webView = remember { mutableStateOf<WebView?>(null) }
        val problem = state.problem
        val localPort = state.localPort
        when {
            problem != null -> PortCard(
                problem.ordinal, stringResource(problemText(problem)), session::retry, session::reset, onClose, onClose,
            )
            localPort != null -> Column(Modifier.fillMaxSize()) {
                ActionScreen(
                    3,
                    // Back goes back in the page, else to the port list; reload reloads it, else reconnects (WebNavigationAction).
                    { webView.value?.takeIf { it.canGoBack() }?.goBack() ?: session.reset() },
                    { webView.value?.reload() ?: session.reconnect() },
                    Modifier.fillMaxWidth(),
                )
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    WebViewPage(localPort, state.reload, ActionDispatcher(10, session)::invoke) { webView.value = it }
                }
            }
            state.busy -> Text(
                stringResource(R.string.preview_loading), Modifier.padding(20.dp), color = ThemeColors.textSecondary, fontSize = 14.sp,
            )
            else -> Column(Modifier.fillMaxWidth()) {
                val ports = state.ports.orEmpty()
                if (ports.isEmpty()) EmptyStateMessage()
                ports.forEach { port -> SessionRow(port) { session.select(it.port) } }
            }
        }
    }

    /** The preview's action bar: back to the port list or page ([onBack], flag 1) and reload ([onReload], flag 2). */
    @JvmStatic
    @Composable
    fun ActionScreen(flags: Int, onBack: () -> Unit, onReload: () -> Unit, modifier: Modifier) {
        Row(modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (flags and 1 != 0) TextButton(onClick = onBack) { Text(stringResource(R.string.preview_ports), color = ThemeColors.accent) }
            Box(Modifier.weight(1f))
            if (flags and 2 != 0) TextButton(onClick = onReload) { Text(stringResource(R.string.preview_reload), color = ThemeColors.accent) }
        }
    }

    private fun problemText(problem: ConnectionStatus): Int = when (problem) {
        ConnectionStatus.DISABLED -> R.string.preview_disabled
        ConnectionStatus.UNAVAILABLE -> R.string.preview_unavailable
        ConnectionStatus.UPDATE_REQUIRED -> R.string.preview_update_required
        ConnectionStatus.REPLACED -> R.string.preview_replaced
        ConnectionStatus.QUOTA_EXHAUSTED -> R.string.preview_quota
        ConnectionStatus.NOT_RESPONDING -> R.string.preview_not_responding
    }
}
