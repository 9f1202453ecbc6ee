package app.remote.ui

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.endpoints.ServiceEndpoints
import com.obdavan.remote.controller.ControllerViewModel
import org.robolectric.Shadows.shadowOf
import standin.AccountServer
import standin.keystore.AndroidKeyStoreStandIn

/**
 * A view model signed in by phone against the account stand-in (AccountServer on this machine, through the endpoints
 * setting), with an in-memory AndroidKeyStore for the session envelope; close() undoes all three.
 */
class SignedInAccount(val phone: String = "13800138000") : AutoCloseable {
    val server = AccountServer(0)
    val vm: ControllerViewModel

    init {
        AndroidKeyStoreStandIn.install()
        System.setProperty(ServiceEndpoints.ORIGIN_PROPERTY, "http://127.0.0.1:${server.port()}/")
        vm = ControllerViewModel(ApplicationProvider.getApplicationContext())
        val code = printedCode("sign-in code") { vm.sendPhoneLoginCode(phone) }
        idle { !vm.uiState.value.accountBusy }
        vm.verifyPhoneLoginCode(code)
        idle { vm.uiState.value.accountMode == "signed-in" && !vm.uiState.value.accountBusy }
    }

    /** The six-digit code that the stand-in prints for [label] while [action] runs. */
    fun printedCode(label: String, action: () -> Unit): String = printedCode(label, phone, action)

    /** Runs the main looper until [done] (the app's requests run on other threads), for at most 10 s. */
    fun idle(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        check(done()) { "timed out" }
    }

    override fun close() {
        System.clearProperty(ServiceEndpoints.ORIGIN_PROPERTY)
        AndroidKeyStoreStandIn.uninstall()
        server.stop()
    }
}

/**
 * Waits up to 10 s for [done], running the main looper too: the view model's coroutines resume there when the
 * stand-in answers on another thread.
 */
fun androidx.compose.ui.test.junit4.ComposeTestRule.awaitApp(done: () -> Boolean) =
    waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        done()
    }
