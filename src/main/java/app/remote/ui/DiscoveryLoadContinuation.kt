package app.remote.ui

import androidx.compose.runtime.MutableState
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.reminder.ReminderOpenNavigationPolicy
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

internal class DiscoveryLoadContinuation(
    private val enabled: Boolean,
    private val model: ControllerViewModel,
    private val primary: MutableState<List<DiscoveredRemoteInstance>>,
    private val secondary: MutableState<Boolean>,
) {
    suspend fun run() {
            // The list is cleared before the early return, so a disabled or switched-off run never
            // leaves instances from an earlier run on screen.
            primary.value = emptyList()
            if (!secondary.value || !enabled) return
            // Polls every two seconds; a failed load shows an empty list.
            while (true) {
                primary.value = try {
                    // Sorting by sessionId and then lastSeenAt keeps the order stable between
                    // polls.
                    model.appStatus.listInstances().sortedWith(compareBy<DiscoveredRemoteInstance>({ it.sessionId }, { it.lastSeenAt }))
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so that stopping the coroutine ends the loop
                    // instead of being shown as an empty list.
                    throw error
                } catch (error: Exception) {
                    emptyList()
                }
                delay(2_000)
            }
    }
}

internal class ReminderScrollContinuation(
    private val deviceId: String?,
    private val devices: ArrayList<DeviceRow>,
    private val panel: PanelState,
    private val onDone: () -> Unit,
    private val jump: Boolean,
    private val listState: c0.w_2,
) {
    suspend fun run() {
        // With no target device, this returns without calling onDone.
        val targetId = deviceId ?: return
        val index = ReminderOpenNavigationPolicy.deviceListIndex(
            devices.map { it.id },
            targetId,
            panel.visibility != PanelVisibility.HIDDEN,
        )
        if (index != null) {
            val position = index.toInt()
            if (jump) {
                c0.w_2.i(listState, position)
            } else {
                // Scrolls through the list's own scroll scope at default priority.
                val scrollScope = listState.e
                val layout = listState.f_2.value as c0.q_2
                (scrollScope.a_5 as c0.w_2).b(X.a0_2.Default, d0.j_2(position, layout.h, scrollScope, null))
            }
        }
        // onDone also runs when the device is not in the list and nothing scrolls.
        onDone()
    }
}

internal class DataWriteContinuation(
    private val version: kotlin.jvm.internal.v_2,
    private val store: W1.v_2,
    private val newData: Any?,
    private val publish: Boolean,
) {
    suspend fun run(scope: W1.E_2) {
        // The shared counter is incremented first, so the publish below carries the same version
        // as this write.
        version.a = (store.h().b.b as AtomicInteger).incrementAndGet()
        scope.b(newData)
        if (publish) {
            // Null data is published with hash 0.
            store.h.E(W1.c_2(newData?.hashCode() ?: 0, version.a, newData))
        }
    }
}
