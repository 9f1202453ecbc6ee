package app.remote.ui

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import app.accountidentity.SecureAccountSessionStore
import app.login.QrScanPage
import app.endpoints.ServiceEndpoints
import com.obdavan.remote.controller.ControllerViewModel
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.AccountServer
import standin.camera.CameraStandIn
import standin.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class PhoneSignInTest {
    /** The compose rule hosts the pages in a plain ComponentActivity, which the app's manifest does not declare. */
    @get:Rule(order = 0)
    val hostActivity = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private val server = AccountServer(0).apply { addHost("书房电脑") }
    private val out = System.out
    private val printed = ByteArrayOutputStream()
    private lateinit var vm: ControllerViewModel
    private val scanPage = mutableStateOf(false)

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        System.setProperty(ServiceEndpoints.ORIGIN_PROPERTY, "http://127.0.0.1:${server.port()}/")
        System.setOut(PrintStream(printed, true))
        vm = ControllerViewModel(ApplicationProvider.getApplicationContext())
    }

    @After
    fun stop() {
        System.setOut(out)
        System.clearProperty(ServiceEndpoints.ORIGIN_PROPERTY)
        AndroidKeyStoreStandIn.uninstall()
        server.stop()
    }

    private fun until(condition: () -> Boolean) = compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** The sign-in page up to the code dialog: number, consent, code request; returns the printed code. */
    private fun requestCode(): String {
        compose.setContent {
            val state by vm.uiState.collectAsState()
            if (scanPage.value) QrScanPage(vm, {}) else PhoneSignInPage(state, vm) {}
        }
        compose.onNode(hasSetTextAction()).performTextInput("13800138000")
        compose.onNodeWithText("《用户协议》").assertExists()
        // The code request stays off until the consent is given.
        compose.onNodeWithText("获取验证码").assertIsNotEnabled()
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("获取验证码").performClick()
        until { vm.uiState.value.phoneLoginCodeStep }
        compose.onNodeWithText("验证码已发送至 138 **** 8000").assertExists()
        return Regex("sign-in code for \\+8613800138000: (\\d{6})").find(printed.toString())!!.groupValues[1]
    }

    private fun enterCode(code: String) {
        compose.onNode(hasSetTextAction() and hasContentDescription("验证码")).performTextInput(code)
        compose.onNodeWithText("登录").performClick()
        until { !vm.uiState.value.accountBusy }
    }

    @Test
    fun theSmsCodeSignsInOnThePageShowsTheAccountsHostsAndSignOutEndsTheSession() {
        enterCode(requestCode())
        val state = vm.uiState.value
        assertEquals(null, state.phoneLoginError)
        assertEquals("signed-in", state.accountMode)
        assertEquals(true, state.accountProvider.account?.accountId?.startsWith("account_"))
        until { vm.uiState.value.accountDeviceDirectory != null }
        compose.onNodeWithText("书房电脑").assertExists()
        // The directory is kept as the account's checkpoint; sign-out removes it with the session secret.
        val store = SecureAccountSessionStore(ApplicationProvider.getApplicationContext())
        until { runBlocking { store.readCheckpoint() } != null }
        assertEquals(vm.uiState.value.accountDeviceDirectory!!.devices.map { it.deviceId }, runBlocking { store.readCheckpoint() }!!.presentDeviceIds)

        compose.onNodeWithText("退出登录").performClick()
        until { vm.uiState.value.accountMode == "signed-out" }
        assertNull(vm.uiState.value.accountDeviceDirectory)
        assertEquals(app.account.AccountSessionState.SIGNED_OUT, vm.authRepository.readSessionState()?.phase)
        assertNull(runBlocking { store.readSession() })
        assertNull(runBlocking { store.readCheckpoint() })
        compose.onNodeWithText("获取验证码").assertExists()
    }

    @Test
    fun aWrongCodeShowsItsErrorInTheCodeDialogAndDoesNotSignIn() {
        val code = requestCode()
        enterCode(if (code == "000000") "111111" else "000000")
        assertEquals("signed-out", vm.uiState.value.accountMode)
        compose.onNodeWithText("验证码不正确").assertExists()
        assertEquals(true, vm.uiState.value.phoneLoginCodeStep)
    }

    @Test
    fun aScannedQrLoginIsConfirmedOnTheScanPage() {
        enterCode(requestCode())
        assertEquals("signed-in", vm.uiState.value.accountMode)
        // The desktop opens a login; its id, shown as a QR code, is what the camera films.
        val opened = java.net.URI("http://127.0.0.1:${server.port()}/v1/account/qr-login/sessions").toURL().openConnection() as java.net.HttpURLConnection
        opened.requestMethod = "POST"
        opened.doOutput = true
        opened.outputStream.use { it.write("{\"deviceName\":\"DESKTOP-7\"}".toByteArray()) }
        val loginId = Regex("qrl_[A-Za-z0-9_-]{43}").find(opened.inputStream.readBytes().decodeToString())!!.value
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        CameraStandIn.point(loginId)

        scanPage.value = true
        until { runCatching { compose.onNodeWithText("DESKTOP-7").assertExists() }.isSuccess }
        compose.onNodeWithText("确认在以下设备上登录？").assertExists()
        Thread.sleep(app.login.AccountLoginApi.CONFIRM_DELAY_MILLIS)
        until { runCatching { compose.onNodeWithText("确认登录").assertIsEnabled() }.isSuccess }
        compose.onNodeWithText("确认登录").performClick()
        until { runCatching { compose.onNodeWithText("登录成功").assertExists() }.isSuccess }
        assertEquals(true, printed.toString().contains("$loginId confirmed by account_"))
    }
}
