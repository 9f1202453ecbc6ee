package app.endpoints

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.obdavan.remote.controller.ControllerViewModel
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneCodeThroughSettingTest {
    private val requests = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests += exchange.requestMethod + " " + exchange.requestURI.path + " " +
                exchange.requestBody.readBytes().decodeToString()
            val bytes = """{"requestId":"plr_${"a".repeat(43)}","retryAfterSeconds":60}""".toByteArray()
            exchange.sendResponseHeaders(202, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    @After
    fun stop() {
        System.clearProperty(ServiceEndpoints.ORIGIN_PROPERTY)
        server.stop(0)
    }

    @Test
    fun theSettingPointsTheViewModelsPhoneSignInAtThisMachine() {
        System.setProperty(ServiceEndpoints.ORIGIN_PROPERTY, "http://127.0.0.1:${server.address.port}/")
        val vm = ControllerViewModel(ApplicationProvider.getApplicationContext())
        vm.sendPhoneLoginCode("13800138000")
        assertTrue(vm.uiState.value.accountBusy)
        val deadline = System.currentTimeMillis() + 10_000
        while (vm.uiState.value.accountBusy && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertFalse(vm.uiState.value.accountBusy)
        assertEquals(1, requests.size)
        assertTrue(requests[0], requests[0].startsWith("POST /v1/account/phone-login/code {"))
        assertTrue(requests[0].contains("\"phoneNumber\":\"+8613800138000\""))
        assertTrue(vm.uiState.value.phoneLoginCodeStep)
        assertEquals("plr_" + "a".repeat(43), vm.phoneLoginRequest?.requestId)
    }
}
