package app.remote.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obdavan.remote.controller.MainActivity
import kotlinx.coroutines.flow.update
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * After the consent the main list shows its cards; with a host in the state, the host's row replaces the empty
     * card; its "连接" opens the controller, which shows why an unpaired host cannot be connected, and cancel leads home.
     */
    @Test
    fun mainListShowsItsCardsThenTheHostAndOpensIt() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("同意并继续").performClick()
        compose.onNodeWithText("扫一扫").assertExists()
        compose.onNodeWithText("还没有可连接的电脑").assertExists()
        compose.onNodeWithText("意见反馈").assertExists()

        val host = DiscoveredDeviceUi(
            deviceId = "device_standin01", displayName = "书房电脑", nativeDisplayName = "书房电脑", alias = null,
            platform = "windows", address = "127.0.0.1", remotePort = 43127, pairingPort = null, pairingAvailable = false,
            trusted = true, connectionReady = true, publicConnectionReady = false, publicConnectionAllowed = false,
            publicRelayConsentAvailable = false, sessionReady = false, busy = false, fingerprint = "", capabilities = emptyList(),
            lastSeenEpochMillis = 0L, presence = DevicePresenceUi(RouteType.LAN, "", ""), accountOwned = false,
        )
        (controller.get() as MainActivity).viewModel.uiState.update { it.copy(devices = listOf(host)) }
        compose.onNodeWithText("书房电脑").assertExists()
        compose.onNodeWithText("还没有可连接的电脑").assertDoesNotExist()
        compose.onNodeWithText("意见反馈").assertExists()

        compose.onNodeWithText("连接").performClick()
        compose.onNodeWithText("重试").assertExists()
        compose.onNodeWithText("取消").performClick()
        compose.onNodeWithText("书房电脑").assertExists()
    }
}
