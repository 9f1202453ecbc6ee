package app.session

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.pairing.PairedHostRepository
import app.remote.ui.endSignedInApp
import app.remote.ui.idleUntil
import app.remote.ui.signedInApp
import com.obdavan.remote.controller.MainActivity
import java.net.URL
import kotlinx.coroutines.runBlocking
import lan.awaitUi
import lan.probe
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.AccountServer
import standin.LanHost

/**
 * J12: signed in, with the host paired and heard on the LAN, its page's «端口预览» connects to it for the preview and
 * lists its ports; the port picked opens in the preview's page, which shows the host's page. Back releases the session.
 */
@RunWith(RobolectricTestRunner::class)
class PortPreviewJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val account = AccountServer(0)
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

    @Test
    fun thePickedPortShowsTheHostsPage() {
        val controller = signedInApp(account).also { app = it }
        val consent = controller.get()
        compose.onNodeWithText("同意并继续").performClick()
        idleUntil { controller.get() !== consent }
        val vm = controller.get().viewModel
        val found = probe(host)
        runBlocking { PairedHostRepository(vm.appContext()).registerHost(found.payload.identity, listOf("visual.view"), "account_12345678") }
        vm.onHelloAck(found)

        compose.onNodeWithText("书房电脑").performScrollTo().performClick()
        compose.onNodeWithText("端口预览").performClick()
        val port = "${host.previewPagePort()} · stand-in-page"
        awaitUi(compose, 30_000) { compose.onAllNodesWithText(port).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(vm.uiState.value.liveSessionHostId == "device_standin02")
        compose.onNodeWithText(port).performClick()
        awaitUi(compose, 15_000) { webView(controller.get().window.decorView)?.let { shadowOf(it).lastLoadedUrl } != null }
        val page = URL(shadowOf(webView(controller.get().window.decorView)).lastLoadedUrl).readText()
        assertTrue(page, page.contains("书房电脑 端口预览"))

        compose.onNodeWithText("返回").performClick()
        awaitUi(compose, 15_000) { vm.uiState.value.liveSessionHostId == null }
    }
}
