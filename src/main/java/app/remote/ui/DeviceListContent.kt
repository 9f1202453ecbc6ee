/*
 * Fills a lazy list for picking a device. A fixed "desktop" entry comes first, then status items
 * for loading, error, an active selection and an empty result, then one row per device, and a
 * "refresh" entry last. Every pass reads the MutableState values afresh, so the item set follows
 * them each time the list content is rebuilt.
 */
package app.remote.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import app.remote.connection.ConnectionScope
import app.remote.keys.DeviceKeySelector
import app.remote.lazy.IndexedContentType
import app.remote.lists.IndexedKey

/**
 * Runs on a LazyListScope. The states and callbacks are passed on to the item renderers, which
 * read or change them too.
 */
class DeviceListContent(
    val onDeviceClick: (Any?) -> Unit,
    val selectedState: MutableState<String?>,
    val shape: RoundedCornerShape,
    val loadingState: MutableState<Boolean>,
    val errorState: MutableState<ConnectionError?>,
    val devicesState: MutableState<List<Any?>>,
    val scope: ConnectionScope,
    val onSelect: (Any?, Any?) -> Unit,
    val onRetry: (Any?) -> Unit,
    val onDismiss: (Any?) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        val desktopItem = RemoteDeviceListItem(onDeviceClick, selectedState, shape, 1)
        // Fixed string keys keep each item's identity across rebuilds. They must not clash with
        // each other or with any device key.
        lazyColumn.item(key = "desktop", content = composableLambdaInstance(360814030, true, desktopItem))
        if (loadingState.value) {
            val loadingItem = ItemContentRenderer(shape, 0)
            lazyColumn.item(key = "loading", content = composableLambdaInstance(923163177, true, loadingItem))
        }
        errorState.value?.let { error ->
            val errorItem = DialogContentLambda2(error, 0, shape)
            lazyColumn.item(key = "error") { errorItem.Content(this) }
        }
        if (selectedState.value != null) {
            lazyColumn.item(key = "selecting", content = StateUpdateAction.selectingContent)
        }
        // The empty item shows only when nothing is loading, no error is set and the list is
        // empty, so it never sits beside the loading or error items.
        if (loadingState.value.not() && errorState.value == null && devicesState.value.isEmpty()) {
            val emptyItem = ItemContentRenderer(shape, 1)
            lazyColumn.item(key = "empty", content = composableLambdaInstance(-706731359, true, emptyItem))
        }
        // The device list is read once, so count, keys, content types and rows all refer to the
        // same snapshot.
        val deviceList = devicesState.value
        val keySelector = DeviceKeySelector(3)
        val rowContent = DeviceRowContent(
            deviceList,
            scope,
            onSelect,
            onDeviceClick,
            selectedState,
            loadingState,
            errorState,
            shape
        )
        // Row keys come from DeviceKeySelector through IndexedKey over that snapshot; two devices
        // with the same key make the lazy list throw.
        lazyColumn.items(
            count = deviceList.size,
            key = IndexedKey(keySelector, 6, deviceList),
            contentType = IndexedContentType(2, deviceList),
            itemContent = composableLambdaInstance(-632812321, true, rowContent)
        )
        val refreshItem = SheetContentLambda(
            shape,
            scope,
            onRetry,
            onDismiss,
            loadingState,
            selectedState,
            errorState,
            devicesState
        )
        lazyColumn.item(key = "refresh", content = composableLambdaInstance(-1184048123, true, refreshItem))
    }
}
