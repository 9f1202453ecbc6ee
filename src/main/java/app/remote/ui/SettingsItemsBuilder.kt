/*
 * Adds three settings groups to a lazy list, one item each, built by a SettingsGroup with a single
 * toggle row. Each row reads a preference from the UI state passed in and writes changes through
 * the matching view model setter. All text comes from the given Resources, and the first group
 * also shows an accent-colored header above its toggle.
 */
package app.remote.ui

import android.content.res.Resources
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ui.ThemeColors
import com.obdavan.remote.controller.ControllerViewModel

internal class SettingsItemsBuilder(
    val resources: Resources,
    val uiState: ControllerUiState,
    val viewModel: ControllerViewModel
) : Function1<LazyListScope, Unit> {
    override operator fun invoke(lazyListScope: LazyListScope) {
        // This first item pairs a padded header with a toggle that has no summary line.
        lazyListScope.item {
            val groupTitle = resources.getString(2131690959)
            SettingsGroup(groupTitle) {
                val header = resources.getString(2131690946)
                Text(text = header, modifier = Modifier.padding(16.dp), color = ThemeColors.accentBlue)
                val title = resources.getString(2131690931)
                // The shown value is the one in uiState at construction; changes go only through
                // the setter, not into this builder's state.
                toggleRow(title, null, uiState.preferences.defaultVideoFill, viewModel::setDefaultVideoFill)
            }
        }
        lazyListScope.item {
            val groupTitle = resources.getString(2131690917)
            SettingsGroup(groupTitle) {
                val title = resources.getString(2131690947)
                val summary = resources.getString(2131690948)
                // This toggle and the one after it pass a summary line, unlike the first.
                toggleRow(title, summary, uiState.preferences.bypassVpnForRemoteTraffic, viewModel::setBypassVpnForRemoteTraffic)
            }
        }
        lazyListScope.item {
            val groupTitle = resources.getString(2131690949)
            SettingsGroup(groupTitle) {
                val title = resources.getString(2131690927)
                val summary = resources.getString(2131690928)
                toggleRow(title, summary, uiState.preferences.diagnosticSharingEnabled, viewModel::setDiagnosticSharingEnabled)
            }
        }
    }
}
