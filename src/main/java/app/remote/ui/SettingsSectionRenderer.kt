package app.remote.ui

import com.obdavan.remote.controller.R
import android.content.res.Resources
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.account.AccountProviderSnapshot

@Composable
internal fun SettingsSectionRenderer(resources: Resources, state: ControllerUiState) {
    infoRow(resources.getString(R.string.settings_profile_name), resources.getString(R.string.settings_profile_email), SettingsIcon.LAPTOP)
    verticalSpacer(0)
    infoRow(resources.getString(R.string.title_about_settings), resources.getString(R.string.about_settings_description), SettingsIcon.INFO)
    verticalSpacer(0)
    // The account count both picks the plural form and fills the format argument. For example, 1
    // account selects the "one" form in English.
    InfoRow(resources.getString(R.string.settings_row_version), resources.getQuantityString(R.plurals.accessibility_plural_1, state.accountProvider.accounts.size, state.accountProvider.accounts.size))
}

@Composable
internal fun LazyItemScope.settingsSectionItem(resources: Resources, state: ControllerUiState) {
    SettingsGroup(resources.getString(R.string.title_cau_chot)) {
        SettingsSectionRenderer(resources, state)
    }
}

/** The accounts the provider snapshot holds: the signed-in one, or none. */
private val AccountProviderSnapshot.accounts get() = listOfNotNull(account)
