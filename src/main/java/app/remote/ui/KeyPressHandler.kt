/*
 * Handles a key press on the remote keyboard. It records the key id in enabledCodes and collects
 * the modifier and key events to send. It passes them to handleCombinationSent, then may start a
 * coroutine that repeats the key, storing its Job in jobs under the key id. When pressed is false
 * nothing happens.
 */
package app.remote.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class KeyPressHandler(
    val key: KeyModel,
    val pressed: Boolean,
    val view: View,
    val state: RemoteState,
    val jobs: MutableMap<Long, Job>,
    val generation: CoroutineScope,
    val id: State<(List<KeyEvent>) -> Boolean>,
    val scope: MutableIntState
) : (Long) -> Unit {

    override fun invoke(keyId: Long) {
        val code = key.code
        val pendingKeys = state.enabledCodes
        if (pressed) {
            view.performHapticFeedback(3)
            val toggles = state.toggleStates
            require(code in KeyboardLayout.allCodes.value)
            // A press is ignored when its id is already pending or the same code is held under
            // another id, so a duplicate press sends an empty list.
            val sent: List<KeyEvent> = if (!pendingKeys.containsKey(keyId) && code !in pendingKeys.values) {
                val collected = ArrayList<KeyEvent>()
                if (code in KeyboardLayout.modifierKeys) {
                    pendingKeys[keyId] = code
                    // A modifier is latched as a toggle and is sent at once only when the state
                    // has custom values.
                    toggles[code] = ToggleState(state.hasCustomValues(), 2)
                    if (state.hasCustomValues()) {
                        state.addKey(code, collected)
                    }
                } else {
                    state.activeEntry = null
                    // Held modifiers are those that are toggled or whose status is not OFF. Each
                    // is sent before the key and has its toggle marked enabled.
                    val held = KeyboardLayout.modifierKeys.filter {
                        toggles.containsKey(it) || state.getStatus(it) != ModifierState.OFF
                    }
                    if (state.platform == HostPlatform.WINDOWS
                        && code == "Delete"
                        && held.any { it.startsWith("Control") }
                        && held.any { it.startsWith("Alt") }
                    ) {
                        // Ctrl+Alt+Delete on a Windows host: record the key without sending the modifiers.
                        pendingKeys[keyId] = code
                        // collected stays empty on this path, so handleCombinationSent gets no
                        // events.
                        state.heldKeyIds.add(keyId)
                        state.activeEntry = RemoteState.CTRL_ALT_DELETE
                    } else {
                        for (modifier in held) {
                            state.addKey(modifier, collected)
                            toggles[modifier]?.enabled = true
                        }
                        pendingKeys[keyId] = code
                        state.addKey(code, collected)
                    }
                }
                collected
            } else emptyList()

            handleCombinationSent(state, id, scope, sent)
            val kind = key.kind
            // Modifiers always get a repeat job, while other kinds get one only when they are
            // NORMAL and in VALID_KEY_CODES.
            if (kind != KeyKind.MODIFIER) {
                if (kind != KeyKind.NORMAL) return
                // The repeatable codes (keyTable.codes in the first commit) are taken as VALID_KEY_CODES: a guess.
                if (code !in VALID_KEY_CODES) return
            }
            val job = generation.launch {
                repeatKeyWhileHeld(state, keyId, key, id, scope)
            }
            jobs[keyId] = job
        }
    }

}
