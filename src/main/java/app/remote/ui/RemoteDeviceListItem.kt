/*
 * Renders one entry of a lazy list of remote applications as clickable name text. The class is
 * itself the composable item-content lambda, so it can be handed to a list builder that calls it
 * with each index, which must be within items. Selection and busy flags live in shared
 * MutableState holders, so every item recomposes when they change.
 */
package app.remote.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import app.compose.ProgressConfig
import app.connection.ConnectionScope
import app.session.RemoteApplication
import app.ui.ThemeColors

internal class RemoteDeviceListItem(
    private val items: List<RemoteApplication>,
    private val actions: ConnectionScope,
    private val onSelect: (RemoteApplication, String?) -> Unit,
    private val onRetry: (String?) -> Unit,
    private val selectedName: MutableState<String?>,
    private val isBusy: MutableState<Boolean>,
    private val selectedKey: MutableState<String?>,
    private val palette: ProgressConfig,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        val code = item.applicationName
        // An item counts as selected when the shared selectedName holds its applicationId, not its
        // displayed name.
        val isSelected = selectedName.value == item.applicationId
        val linkColor = if (isSelected) {
            ThemeColors.accentTeal
        } else {
            textColor
        }
        val linkFontSize = 14.sp
        // Once any item is selected or work is busy, every item is disabled, so a second selection
        // cannot start meanwhile.
        val linkEnabled = !isBusy.value && selectedName.value == null
        // The handler is rebuilt only when these keys change; the two state holders are passed in
        // as objects and are not keys.
        val onClick = remember(actions, item, onSelect, onRetry) {
            ConnectAction(actions, item, selectedName, selectedKey, onSelect, onRetry)
        }
        Text(
            text = code,
            modifier = buildCenteredModifier(
                palette = palette,
                connectable = linkEnabled,
                isSelected = isSelected,
                onClick = onClick,
            ),
            color = linkColor,
            fontSize = linkFontSize,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}
