package lan

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewModelScope
import app.pairing.PairedHostRepository
import com.obdavan.remote.controller.MainActivity
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.LanHost

/**
 * From the main screen: a paired host heard on the LAN is listed; its "连接" opens the remote screen, which shows
 * the host's name and the connection's status once the host's first frame is decoded; disconnecting (confirmed)
 * releases the session and leads back to the list.
 */
@RunWith(RobolectricTestRunner::class)
class HostToRemoteScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val host = LanHost("device_standin04", "客厅电脑", 0, "239.255.43.126", 0)
    private val activity = Robolectric.buildActivity(MainActivity::class.java)

    /** The screen's loops end with its composition, activity and view model, so no later test sees them (RemoteScreenTest). */
    @After
    fun tearDown() {
        val vm = (activity.get() as MainActivity).viewModel
        activity.pause().stop().destroy()
        compose.waitForIdle()
        vm.viewModelScope.cancel()
        vm.remoteSession.coroutineScope.cancel()
        host.stop()
    }

    @Test
    fun aHeardPairedHostOpensTheRemoteScreenAndDisconnectingLeadsHome() {
        val main = activity.setup().get() as MainActivity
        compose.onNodeWithText("同意并继续").performClick()
        val found = probe(host)
        val vm = main.viewModel
        // The pairing goes into the view model's application (a factory made in an earlier test may hand the view
        // model an earlier test's application).
        runBlocking { PairedHostRepository(vm.getApplication()).registerHost(found.payload.identity, listOf("visual.view", "input.control"), "account_12345678") }
        vm.lanIdentity = PhoneIdentity()
        // Discovery hears the host: the main list shows it.
        vm.onHelloAck(found)
        compose.onNodeWithText("客厅电脑").assertExists()

        compose.onNodeWithText("连接").performClick()
        awaitUi(compose, 30_000) { vm.remoteSession.mediaState.value.decodedFirstFrame }
        compose.onNodeWithText("已连接 · 局域网直连").assertExists()
        compose.onNodeWithText("客厅电脑").assertExists()

        compose.onNodeWithText("断开").performClick()
        compose.onNode(hasText("断开") and hasAnyAncestor(isDialog())).performClick()
        awaitUi(compose, 5_000) { vm.uiState.value.liveSessionHostId == null }
        assertNull(vm.remoteSession.mediaState.value.videoTrack)
        compose.onNodeWithText("连接").assertExists()
        assertTrue(vm.uiState.value.devices.any { it.deviceId == "device_standin04" })
    }
}
