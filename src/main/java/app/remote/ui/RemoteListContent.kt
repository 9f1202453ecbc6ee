/*
 * Fills a lazy list with one RemoteListRow per entry of items. Every row receives the same scope,
 * list state, state holders, layout spec and view model, so rows differ only by their item.
 */
package app.remote.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.CoroutineScope

internal class RemoteListContent(
    private val items: List<RemoteScreenListItem>,
    private val expanded: Boolean,
    private val scope: CoroutineScope,
    private val listState: RemoteListState,
    private val selectable: Boolean,
    private val selectedKey: MutableState<*>,
    private val generation: Long,
    private val pendingKey: MutableState<*>,
    private val layoutSpec: RemoteLayoutSpec,
    private val controllerViewModel: ControllerViewModel,
    private val onSelect: MutableState<*>,
    private val onDismiss: MutableState<*>,
    private val onRetry: MutableState<*>,
    private val onRefresh: MutableState<*>,
) : (LazyListScope) -> Unit {
    override fun invoke(p1: LazyListScope) {
        // Rows are keyed by item.key, so Compose keeps each row's state with its item when the
        // list changes order. The keys must be unique, since duplicate keys make the lazy list
        // throw.
        p1.items(items, key = { item -> item.key }) { item ->
            RemoteListRow(
                item,
                expanded,
                scope,
                listState,
                selectable,
                selectedKey,
                generation,
                pendingKey,
                layoutSpec,
                controllerViewModel,
                onSelect,
                onDismiss,
                onRetry,
                onRefresh,
            )
        }
    }
}
