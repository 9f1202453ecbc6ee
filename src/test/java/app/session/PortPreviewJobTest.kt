package app.session

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import app.pairing.PairedHostRepository
import app.remote.ui.accountWithRelay
import app.remote.ui.endSignedInApp
import app.remote.ui.idleUntil
import app.remote.ui.pairByCode
import app.remote.ui.signedInApp
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.MainActivity
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import lan.awaitUi
import lan.probe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.LanHost

/**
 * Signed in, with the host paired and heard on the LAN (or reached through the relay alone), its page's «端口预览»
 * connects to it for the preview and lists its ports; the port picked opens in the preview's page, which shows the
 * host's page. Back releases the session.
 */
@RunWith(RobolectricTestRunner::class)
class PortPreviewJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val account = accountWithRelay()
    private val host = LanHost("device_standin02", "书房电脑", 0, "239.255.43.126", 0)
    private var app: ActivityController<MainActivity>? = null

    @After
    fun stop() {
        app?.get()?.viewModel?.appContext()?.getSharedPreferences(PairedHostRepository.SharedPrefsName, 0)?.edit()?.clear()?.commit()
        endSignedInApp(app)
        account.stop()
        host.stop()
    }

    private fun webView(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    /** Past the consent of the app signed in at the account stand-in: its view model. */
    private fun signedInPastConsent(): ControllerViewModel {
        val controller = signedInApp(account).also { app = it }
        val consent = controller.get()
        compose.onNodeWithText("同意并继续").performClick()
        idleUntil { controller.get() !== consent }
        return controller.get().viewModel
    }

    @Test
    fun thePickedPortShowsTheHostsPage() {
        val vm = signedInPastConsent()
        val found = probe(host)
        runBlocking { PairedHostRepository(vm.appContext()).registerHost(found.payload.identity, listOf("visual.view"), "account_12345678") }
        vm.onHelloAck(found)
        previewShowsTheHostsPage(vm)
    }

    /** Over the relay alone (the host, a device of the account, not heard on the LAN), the preview runs on the relay session. */
    @Test
    fun overTheRelayThePickedPortShowsTheHostsPage() {
        val vm = signedInPastConsent()
        pairByCode(vm, account, host)
        previewShowsTheHostsPage(vm)
    }

    /** The host's page → «端口预览» → its port: the WebView's address serves the host's page; «返回» releases the session. */
    private fun previewShowsTheHostsPage(vm: ControllerViewModel) {
        val activity = checkNotNull(app).get()
        // The row comes once the device list is published, and may lie below the list's first screen.
        awaitUi(compose, 15_000) { vm.uiState.value.devices.any { it.deviceId == "device_standin02" } }
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("书房电脑"))
        compose.onNodeWithText("书房电脑").performClick()
        compose.onNodeWithText("端口预览").performClick()
        val port = "${host.previewPagePort()} · stand-in-page"
        // The looper's clock follows real time, as on a device: the LAN listening (10 s) before a relay connect passes.
        var last = System.currentTimeMillis()
        awaitUi(compose, 60_000) {
            val now = System.currentTimeMillis().also { Thread.sleep(20) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            compose.onAllNodesWithText(port).fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals("device_standin02", vm.uiState.value.liveSessionHostId)
        compose.onNodeWithText(port).performClick()
        awaitUi(compose, 15_000) { webView(activity.window.decorView)?.let { shadowOf(it).lastLoadedUrl } != null }
        val page = URL(shadowOf(webView(activity.window.decorView)).lastLoadedUrl).readText()
        assertTrue(page, page.contains("书房电脑 端口预览"))

        compose.onNodeWithText("返回").performClick()
        awaitUi(compose, 15_000) { vm.uiState.value.liveSessionHostId == null }
        // Leaving the page starts no connect (none with an empty host id).
        assertFalse(vm.uiState.value.connectionFailed)
    }
}
