/*
 * Fills a LazyListScope with the home list: an optional membership promo, then either an
 * empty-state block or the device list with its controls, then an optional feedback card. Which
 * items appear depends on promo.mode, on whether devices is empty, and on whether onScan and
 * onFeedback are null. The state holders pass unchanged into the cards, so those cards share them.
 * For example, two devices, a hidden promo and a null onFeedback give five items: header, two
 * device cards, scan toggle row and download card.
 */
package app.remote.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.obdavan.remote.controller.ControllerViewModel
import java.util.ArrayList
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.ClipboardManager
import kotlinx.coroutines.CoroutineScope

@Suppress("LongParameterList")
class MainListContent(
    val promo: MembershipPromo,
    val devices: ArrayList<DiscoveredDeviceUi>,
    val onScan: (() -> Unit)?,
    val onFeedback: (() -> Unit)?,
    val onViewPlans: () -> Unit,
    val scanning: Boolean,
    val onToggleScan: () -> Unit,
    val emptyHint: ClipboardManager,
    val emptyText: String,
    val listHost: HapticFeedback,
    val firstState: MutableIntState,
    val secondState: MutableIntState,
    val downloadState: MutableState<*>,
    val viewModel: ControllerViewModel,
    val onDeviceAction: (DiscoveredDeviceUi) -> Unit,
    val scope: CoroutineScope,
    val deviceState: MutableState<*>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        if (promo.mode != PromoMode.HIDDEN) {
            listScope.item(key = "membership-promo") {
                MembershipPromoCard(promo, onViewPlans)
            }
        }
        if (devices.isEmpty()) {
            // With no devices, the scan card appears only when a scan callback exists, while the
            // empty card is always added.
            if (onScan != null) {
                listScope.item(key = "scan-entry") {
                    ScanDesktopCard(onClick = onScan)
                }
            }
            listScope.item {
                EmptyDevicesCard(
                    scanning,
                    onToggleScan,
                    emptyHint,
                    emptyText,
                    listHost,
                    onScan,
                    firstState,
                    secondState,
                    downloadState,
                )
            }
        } else {
            listScope.item {
                DeviceListHeader(devices, onScan)
            }
            // deviceId is the lazy-list key, so it must be unique across devices.
            listScope.items(devices, key = { it.deviceId }) { device ->
                DeviceCard(device, viewModel, listHost, onDeviceAction, scope, deviceState, firstState)
            }
            listScope.item { ScanToggleRow(onToggleScan, scanning) }
            listScope.item(key = "download-entry") {
                DownloadAppCard(downloadState)
            }
        }
        if (onFeedback != null) {
            listScope.item(key = "feedback-entry") {
                LeaveFeedbackCard(onClick = onFeedback)
            }
        }
    }
}
