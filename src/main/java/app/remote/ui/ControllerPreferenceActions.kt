package app.remote.ui

import com.obdavan.remote.controller.ControllerPreferences
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.flow.update

/** Validates and saves [preferences]; the stored copy, or null when they are refused or the write fails. */
fun ControllerViewModel.savePreferences(preferences: ControllerPreferences): ControllerPreferences? =
    runCatching { ControllerSettingsStore(appContext()).savePreferences(preferences) }.getOrNull()

/** Shows the saved preferences, when a valid copy is saved (the view model loads them once, at its start). */
internal fun ControllerViewModel.loadPreferences() {
    val saved = runCatching { ControllerSettingsStore(appContext()).loadPreferences() }.getOrNull() ?: return
    uiState.update { it.copy(preferences = saved) }
}

/** Saves [change] of the current preferences and, once saved, shows the saved copy (the settings screen's toggles). */
private fun ControllerViewModel.changePreferences(change: (ControllerPreferences) -> ControllerPreferences) {
    val saved = savePreferences(change(uiState.value.preferences)) ?: return
    uiState.update { it.copy(preferences = saved) }
}

fun ControllerViewModel.setDefaultVideoFill(value: Boolean) = changePreferences { it.copy(defaultVideoFill = value) }

fun ControllerViewModel.setBypassVpnForRemoteTraffic(value: Boolean) =
    changePreferences { it.copy(bypassVpnForRemoteTraffic = value) }

fun ControllerViewModel.setDiagnosticSharingEnabled(value: Boolean) =
    changePreferences { it.copy(diagnosticSharingEnabled = value) }
