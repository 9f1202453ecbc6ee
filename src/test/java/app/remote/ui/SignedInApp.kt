package app.remote.ui

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel
import app.endpoints.ServiceEndpoints
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.MainActivity
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.AccountServer
import standin.LanHost
import standin.RelayServer
import standin.keystore.AndroidKeyStoreStandIn

/**
 * Runs the main looper until [condition] holds (30 s of wall clock at most: on a machine busy with other builds, a first
 * composition or sign-in alone can take several seconds) and asserts it.
 */
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition() && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    assertEquals(true, condition())
}

/**
 * The app started and signed in by SMS code against the account stand-in (AndroidKeyStore kept in memory); undo with
 * [endSignedInApp].
 */
fun signedInApp(account: AccountServer): ActivityController<MainActivity> {
    AndroidKeyStoreStandIn.install()
    System.setProperty(ServiceEndpoints.ORIGIN_PROPERTY, "http://127.0.0.1:${account.port()}")
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val vm = controller.get().viewModel
    val code = printedCode("sign-in code") { vm.sendPhoneLoginCode("13800138000") }
    idleUntil { !vm.uiState.value.accountBusy }
    vm.verifyPhoneLoginCode(code)
    // The sign-in runs on (account snapshot, device access) after the mode turns signed-in: wait until it is done.
    idleUntil { vm.uiState.value.accountMode == "signed-in" && !vm.uiState.value.accountBusy }
    return controller
}

/** Runs [test] on the app signed in against an account stand-in of its own, then ends both. */
fun withSignedInApp(test: (ActivityController<MainActivity>, AccountServer) -> Unit) {
    val server = AccountServer(0)
    val app = signedInApp(server)
    try {
        test(app, server)
    } finally {
        endSignedInApp(app)
        server.stop()
    }
}

/** Ends the app started by [signedInApp]: the activity is destroyed, so its view model's work stops. */
fun endSignedInApp(controller: ActivityController<MainActivity>?) {
    // Its composition ends first: a destroyed activity's window stays registered with Compose in Robolectric, and
    // later tests would wait on it.
    runCatching { controller?.get()?.setContent {} }
    shadowOf(Looper.getMainLooper()).idle()
    runCatching { controller?.get()?.finish() }
    runCatching { controller?.pause()?.stop()?.destroy() }
    runCatching { controller?.get()?.viewModel?.let { it.viewModelScope.cancel(); it.remoteSession.coroutineScope.cancel() } }
    // The window's recomposer shuts down on the main looper: run it now, before the next test clears the looper.
    shadowOf(Looper.getMainLooper()).idle()
    System.clearProperty(ServiceEndpoints.ORIGIN_PROPERTY)
    AndroidKeyStoreStandIn.uninstall()
}

/**
 * From the first screen of the app in [controller]: the terms accepted if they are asked for (the activity is then
 * recreated on the main content), the top bar's menu opens «设置», and the settings list's [row] opens its page.
 */
fun ComposeTestRule.openSettingsPage(controller: ActivityController<MainActivity>, row: String) {
    val consent = controller.get()
    if (onAllNodesWithText("同意并继续").fetchSemanticsNodes().isNotEmpty()) {
        onNodeWithText("同意并继续").performClick()
        idleUntil { controller.get() !== consent }
    }
    onAllNodesWithText("菜单")[0].performClick()
    onNodeWithText("设置").performClick()
    onNode(hasScrollAction()).performScrollToNode(hasText(row))
    onAllNodesWithText(row)[0].performClick()
}

/** The six-digit code that the account stand-in prints for [label] to [phone] (the signed-in one) while [action] runs. */
fun printedCode(label: String, phone: String = "13800138000", action: () -> Unit): String {
    val out = System.out
    val printed = ByteArrayOutputStream()
    val code = Regex("$label for \\+86$phone: (\\d{6})")
    System.setOut(PrintStream(printed, true))
    try {
        action()
        idleUntil { code.containsMatchIn(printed.toString()) }
    } finally {
        System.setOut(out)
    }
    return code.find(printed.toString())!!.groupValues[1]
}

/** The account stand-in with the relay stand-in on the same server, as standin.Services joins them (presence from polls). */
fun accountWithRelay(): AccountServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.executor = Executors.newCachedThreadPool()
    return AccountServer(server).also { RelayServer(server, it) }
}

/**
 * [host] paired with the account that [vm] is signed in at [account] by the code it shows (as «扫一扫» with the code typed
 * pairs it): a device of the account, it polls the relay there.
 */
fun pairByCode(vm: ControllerViewModel, account: AccountServer, host: LanHost) {
    val origin = "http://127.0.0.1:${account.port()}"
    val code = host.openHostBinding(origin)
    host.connectRelay(origin)
    runBlocking { vm.pairAccountDevice(checkNotNull(vm.accountService).resolveHostBindingCode(code), true) }
}
