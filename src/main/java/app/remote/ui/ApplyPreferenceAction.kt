package app.remote.ui

import androidx.compose.runtime.MutableState
import com.obdavan.remote.controller.ControllerViewModel

/**
 * Passes [streamWidth] on, saves the controller preferences with [value] and, when
 * neither step failed and the follow-up check passes, publishes the saved preferences
 * into the controller state. Returns whether the state was updated.
 */
fun ControllerViewModel.applyPreference(
    value: Int,
    streamWidth: Int?
): Boolean {
    // A width failure is captured rather than thrown, so the preferences are still saved.
    val persistFailed = runCatching { ControllerSettingsStore(appContext()).saveFrameRateHigh(streamWidth) }.exceptionOrNull()
    val preferences = savePreferences(
        uiState.value.preferences.copy(
            preferredFps = value
        )
    )
    // Short-circuits, so the frame-rate choice is persisted only after both earlier steps succeed.
    val fpsApplied = persistFailed == null &&
        preferences != null &&
        persistFrameRateChoice()
    if (fpsApplied) {
        // Non-null here because fpsApplied already required preferences != null.
        uiState.value = uiState.value.copy(preferences = preferences!!)
    }
    return fpsApplied
}

/** Hands the current text to [onSubmit] when [code] equals 9. */
fun submitOnCode(code: Int, onSubmit: (String) -> Unit, text: MutableState<String>) {
    if (code == 9) {
        onSubmit(text.value)
    }
}
