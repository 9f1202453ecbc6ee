package app.remote.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import app.endpoints.ServiceEndpoints
import app.pairing.PairedHostRepository
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.MainActivity
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.AccountServer
import standin.LanHost
import standin.keystore.AndroidKeyStoreStandIn

/**
 * The LAN scan switch's discovery hears the host stand-in and the main list shows it; from its page the user
 * pairs it by the code it shows (a wrong code is marked first), and it is stored and shown as paired.
 */
@RunWith(RobolectricTestRunner::class)
class HostListJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val account = AccountServer(0)
    private val host = LanHost("device_standin07", "书房电脑", 43126, "239.255.43.126", 0)
    private val origin = "http://127.0.0.1:${account.port()}/"
    private val out = System.out
    private var vm: ControllerViewModel? = null

    @After
    fun stop() {
        System.setOut(out)
        // The activity's view models may keep this test's application for later tests: its pairing and sign-in go.
        vm?.appContext()?.getSharedPreferences(PairedHostRepository.SharedPrefsName, 0)?.edit()?.clear()?.commit()
        vm?.signOutAccount()
        shadowOf(Looper.getMainLooper()).idle()
        host.stop()
        account.stop()
        System.clearProperty(ServiceEndpoints.ORIGIN_PROPERTY)
        AndroidKeyStoreStandIn.uninstall()
    }

    private fun awaitApp(done: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        done()
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Signs [vm] in by phone at the account stand-in, with the code it prints. */
    private fun signIn(vm: ControllerViewModel) {
        val printed = ByteArrayOutputStream()
        System.setOut(PrintStream(printed, true))
        vm.sendPhoneLoginCode("13800138000")
        awaitApp { "sign-in code" in printed.toString() }
        System.setOut(out)
        vm.verifyPhoneLoginCode(Regex("sign-in code for \\+8613800138000: (\\d{6})").find(printed.toString())!!.groupValues[1])
        awaitApp { vm.uiState.value.accountMode == "signed-in" && !vm.uiState.value.accountBusy }
    }

    @Test
    fun aHostHeardOnTheLanIsListedAndPairedByItsCode() {
        AndroidKeyStoreStandIn.install()
        System.setProperty(ServiceEndpoints.ORIGIN_PROPERTY, origin)
        val code = host.openHostBinding(origin)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("同意并继续").performClick()
        val vm = (activity.get() as MainActivity).viewModel.also { this.vm = it }
        signIn(vm)
        // The view model's application (an activity's view model may keep an earlier test's) is the one it uses.
        val app = vm.appContext()
        // The broadcast fallback probes the device's own LAN addresses: give the device this machine's.
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val lan = LinkProperties()
        NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }.filterIsInstance<Inet4Address>()
            .forEach { lan.addLinkAddress(LinkAddress(it, 24)) }
        shadowOf(manager).setLinkProperties(manager.activeNetwork, lan)
        // The membership promo sits above the list: the scan switch is scrolled to first.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        awaitApp { shows("书房电脑") }
        compose.onAllNodesWithText("离线", substring = true).onFirst().assertExists()

        compose.onNodeWithText("书房电脑").performScrollTo().performClick()
        compose.onNodeWithText("用配对码配对电脑").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(if (code == "123456789") "987654321" else "123456789")
        compose.onNodeWithText("确认登录").performClick()
        awaitApp { compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error)).fetchSemanticsNodes().isNotEmpty() }
        val records = PairedHostRepository(app)
        assertNull(runBlocking { records.findHost("device_standin07") })

        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(code)
        compose.onNodeWithText("确认登录").performClick()
        awaitApp { shows(code) }
        compose.onNodeWithText("确认登录").performClick()
        awaitApp { shows("已绑定电脑") }
        assertEquals("trusted", runBlocking { records.findHost("device_standin07") }?.trustState)

        compose.onNodeWithText("完成").performClick()
        compose.onNodeWithText("用配对码配对电脑").assertDoesNotExist()
        compose.onNodeWithText("在线", substring = true).assertExists()
    }
}
