package lan

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewModelScope
import app.endpoints.ServiceEndpoints
import app.pairing.PairedHostRepository
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.MainActivity
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.LanHost
import standin.RelayServer

/**
 * HostToRemoteScreenTest's way to the remote screen: past the consent, [host] paired and heard on the LAN, its
 * "连接" on the main list, until the host's first frame is decoded. Returns the activity's view model.
 */
fun connectFromMainList(compose: ComposeTestRule, activity: ActivityController<MainActivity>, host: LanHost): ControllerViewModel {
    val vm = activity.setup().get().viewModel
    compose.onNodeWithText("同意并继续").performClick()
    val found = probe(host)
    runBlocking { PairedHostRepository(vm.getApplication()).registerHost(found.payload.identity, listOf("visual.view", "input.control"), "account_12345678") }
    vm.lanIdentity = PhoneIdentity()
    vm.onHelloAck(found)
    compose.onNodeWithText("连接").performClick()
    awaitUi(compose, 30_000) { vm.remoteSession.mediaState.value.decodedFirstFrame }
    return vm
}

/**
 * The relay tests' start: the app's services point at [relay], [host] joins it, and the host is paired with the test
 * account for [capabilities] (a pairing made on the LAN earlier).
 */
fun pairThroughRelay(
    app: android.app.Application, relay: RelayServer, host: LanHost, capabilities: List<String> = listOf("visual.view", "input.control"),
) {
    val origin = "http://127.0.0.1:${relay.port()}"
    System.setProperty(ServiceEndpoints.ORIGIN_PROPERTY, origin)
    host.connectRelay(origin)
    runBlocking { PairedHostRepository(app).registerHost(probe(host).payload.identity, capabilities, "account_12345678") }
}

/** Runs the main looper and the composition, real time on, until [done] holds. */
fun awaitUi(compose: ComposeTestRule, timeoutMs: Long, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "not reached in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
        Thread.sleep(20)
    }
    compose.waitForIdle()
}

/**
 * The screen's loops end with its activity and view model, and the pairing goes, so no later test sees them
 * (HostToRemoteScreenTest, TerminalJobTest).
 */
fun closeMainActivity(compose: ComposeTestRule, activity: ActivityController<MainActivity>) {
    val vm = activity.get().viewModel
    activity.pause().stop().destroy()
    compose.waitForIdle()
    vm.viewModelScope.cancel()
    vm.remoteSession.coroutineScope.cancel()
    vm.appContext().getSharedPreferences(PairedHostRepository.SharedPrefsName, 0).edit().clear().commit()
}

/** A host's job on the remote screen, reached from the main list: the rule, the host stand-in [deviceId], the end. */
abstract class MainListHostTest(deviceId: String) {
    @get:Rule
    val compose = createEmptyComposeRule()

    protected val host = LanHost(deviceId, "书房电脑", 0, "239.255.43.126", 0)
    protected val activity = Robolectric.buildActivity(MainActivity::class.java)

    @After
    fun stop() {
        closeMainActivity(compose, activity)
        host.stop()
    }
}
