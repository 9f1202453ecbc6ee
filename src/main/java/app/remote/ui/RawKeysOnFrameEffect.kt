package app.remote.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

// StatusUpdater's body (moved unchanged from ScreenEffects.kt): it waits on the remote screen's
// ControllerState (frameCount) and RawInputMode, which exist nowhere yet.

/**
 * StatusUpdater: on a new frame, switches raw input to KEYS when no other mode or overlay is
 * active. Acts once per new frameCount: the holder keeps the last value seen, so a rerun with the
 * same count does nothing.
 */
internal fun rawKeysOnFrameEffect(
    session: ControllerState,
    autoSelectKeys: Boolean,
    generationHolder: MutableLongState,
    keyRawMode: MutableState<RawInputMode>,
    active: State<Boolean>,
    paused: State<Boolean>,
    busy: State<Boolean>,
    keyRawModeEnabled: MutableState<RawInputMode>,
): suspend CoroutineScope.() -> Unit = {
    if (session.frameCount != generationHolder.longValue) {
        // The frame is recorded before the mode check, so this frame counts as handled even when
        // autoSelectKeys is false or no switch happens.
        generationHolder.longValue = session.frameCount
        if (autoSelectKeys) {
            // Switches only from NONE, and only while active, paused and busy are all false. Any
            // mode already chosen is left as it is.
            if (keyRawMode.value == RawInputMode.NONE && !active.value && !paused.value && !busy.value) {
                // keyRawModeEnabled is reset to NONE before the raw mode becomes KEYS.
                keyRawModeEnabled.value = RawInputMode.NONE
                keyRawMode.value = RawInputMode.KEYS
            }
        }
    }
}

/** The raw input mode of the effect above is the controller's panel mode (NONE/KEYS). */
typealias RawInputMode = PanelMode

/**
 * The counter the effect acts on: the live session's generation (the effect's holder is a
 * generationHolder), so each new session may open the keys panel once. The mapping is a guess.
 */
private val ControllerState.frameCount: Long get() = connectionSessionGeneration
