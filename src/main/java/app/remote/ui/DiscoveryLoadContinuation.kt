/*
 * Holds two suspend routines for list screens. One polls the view model for discovered instances
 * and writes them, sorted, into a Compose state. The other scrolls a lazy list to a device's row
 * and then reports completion. Each reads its inputs from constructor fields.
 */
package app.remote.ui

import androidx.compose.foundation.lazy.LazyListState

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
            // The list is cleared before the guard, so a run that stops early still leaves the
            // screen empty.
            primary.value = emptyList()
            if (!secondary.value || !enabled) return
            // Polls every two seconds; a failed load shows an empty list.
            while (true) {
                primary.value = try {
                    // Sorts by sessionId, then by lastSeenAt within equal sessions. Cancellation
                    // is rethrown, so the loop ends only when its coroutine is cancelled.
                    model.appStatus.listInstances().sortedWith(compareBy<DiscoveredRemoteInstance>({ it.sessionId }, { it.lastSeenAt }))
                } catch (error: CancellationException) {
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
    private val devices: ArrayList<DiscoveredDeviceUi>,
    private val panel: MembershipPromo,
    private val onDone: () -> Unit,
    private val jump: Boolean,
    private val listState: LazyListState,
) {
    suspend fun run() {
        // A null deviceId returns before onDone, so the callback fires only when an id was given.
        val targetId = deviceId ?: return
        val index = ReminderOpenNavigationPolicy.deviceListIndex(
            devices.map { it.deviceId },
            targetId,
            panel.mode != PromoMode.HIDDEN,
        )
        // A null index skips scrolling, but onDone still runs.
        if (index != null) {
            val position = index.toInt()
            if (jump) {
                listState.scrollToItem(position)
            } else {
                // Scrolls through the list's own scroll scope at default priority.
                listState.animateScrollToItem(position)
            }
        }
        onDone()
    }
}
