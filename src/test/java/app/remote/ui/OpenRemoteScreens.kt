package app.remote.ui

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.viewModelScope
import app.endpoints.ServiceEndpoints
import app.pairing.PairedHostRepository
import com.obdavan.remote.controller.ControllerViewModel
import java.time.Duration
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import lan.PhoneIdentity
import lan.pairThroughRelay
import lan.probe
import org.junit.After
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.LanHost
import standin.RelayServer

/**
 * The remote screens that a test opened, with their view models. [end] ends their loops (stats, session polls) with
 * their composition, activity and view model, so that no later test sees them.
 */
class OpenRemoteScreens(private val compose: ComposeTestRule) {
    private val activities = mutableListOf<ActivityController<ComponentActivity>>()
    private val models = mutableListOf<ControllerViewModel>()

    fun activity(): ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { activities += it }.get()

    fun model(app: Application) = ControllerViewModel(app).also { models += it }

    /**
     * A remote screen whose view model, after [before], starts a session with [host] ([deviceId]) through [relay],
     * the host paired for [capabilities]; the connect is not awaited.
     */
    fun relayScreen(
        relay: RelayServer,
        host: LanHost,
        deviceId: String,
        capabilities: List<String> = listOf("visual.view", "input.control"),
        before: ControllerViewModel.() -> Unit = {},
    ): Pair<ComponentActivity, ControllerViewModel> {
        val activity = activity()
        pairThroughRelay(activity.application, relay, host, capabilities)
        val vm = model(activity.application)
        vm.lanIdentity = PhoneIdentity()
        activity.showRemoteScreen(vm)
        vm.before()
        vm.startRemoteControl(deviceId)
        return activity to vm
    }

    /**
     * A view model of [app] that hears the LAN [host] stand-in, paired with it, and, after [before], starts a session
     * with [deviceId]; its remote screen shows in [screen] when one is given.
     */
    fun lanSession(
        app: Application, host: LanHost, deviceId: String, screen: ComponentActivity? = null, before: ControllerViewModel.() -> Unit = {},
    ): ControllerViewModel {
        val found = probe(host)
        runBlocking { PairedHostRepository(app).registerHost(found.payload.identity, listOf("visual.view", "input.control"), "account_12345678") }
        return model(app).also {
            it.lanIdentity = PhoneIdentity()
            it.lanHosts[found.payload.identity.deviceId] = found
            screen?.showRemoteScreen(it)
            it.before()
            it.startRemoteControl(deviceId)
        }
    }

    fun end() {
        activities.forEach { it.get().setContent {} }
        compose.waitForIdle()
        activities.forEach { it.pause().stop().destroy() }
        models.forEach { it.viewModelScope.cancel(); it.remoteSession.coroutineScope.cancel() }
    }

    /** Runs the main looper and the composition's clock, 50 ms a step, until [done] holds; [seen] says what was there. */
    fun awaitTrue(timeoutMs: Long, seen: () -> String = { "" }, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "not reached in $timeoutMs ms ${seen()}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(10)
        }
    }
}

/** Shows [vm]'s remote screen in this activity. */
internal fun ComponentActivity.showRemoteScreen(vm: ControllerViewModel, onExit: () -> Unit = {}) = setContent {
    val state by vm.uiState.collectAsState()
    val media by vm.remoteSession.mediaState.collectAsState()
    MediaControllerPanel(state, media, vm, onExit = onExit)
}

/** A job on the remote screen of the host stand-in [deviceId], reached through the relay stand-in: rule, stand-ins, end. */
abstract class RelayScreenTest(deviceId: String) {
    @get:Rule
    val compose = createEmptyComposeRule()

    protected val relay = RelayServer(0, "account_12345678")
    protected val host = LanHost(deviceId, "书房电脑", 0, "239.255.43.126", 0)
    protected val screens = OpenRemoteScreens(compose)

    @After
    fun tearDown() {
        screens.end()
        host.stop()
        relay.stop()
        System.clearProperty(ServiceEndpoints.ORIGIN_PROPERTY)
    }
}
