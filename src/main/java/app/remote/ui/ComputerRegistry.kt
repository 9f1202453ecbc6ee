/*
 * Tracks per-session keyboard state in insertion-ordered maps and sets. It turns changes to the
 * set of held bindings into KeyEvent2 entries appended to a caller's list. addKey and removeKey
 * share the keys set, so repeats emit no extra events, and clearAll resets every collection and
 * activeEntry without emitting anything.
 */
package app.remote.ui

import java.util.LinkedHashMap
import java.util.LinkedHashSet

class ComputerRegistry(
    val platform: PlatformType,
    val scope: () -> Any?
) {
    val enabledCodes = LinkedHashMap<Long, String>()
    val pendingKeys = LinkedHashSet<Long>()
    val modesByCode = LinkedHashMap<String, ToggleState>()
    val statusByCode = LinkedHashMap<String, ModifierState>()
    val extras = LinkedHashMap<String, Long>()
    val keys = LinkedHashSet<String>()
    var activeEntry: ResourceString? = null

    /**
     * A press event is appended only when the binding was not already held; adding "KeyA" twice
     * appends one KeyEvent2(true, false, "KeyA").
     */
    fun addKey(binding: String, list: ArrayList<KeyEvent2>) {
        if (this.keys.add(binding)) {
            list.add(KeyEvent2(true, false, binding))
        }
    }

    fun clearAll() {
        this.enabledCodes.clear()
        this.pendingKeys.clear()
        this.modesByCode.clear()
        this.statusByCode.clear()
        this.extras.clear()
        this.keys.clear()
        this.activeEntry = null
    }

    /**
     * Codes with no recorded status count as OFF.
     */
    fun getStatus(code: String): ModifierState {
        return statusByCode[code] ?: ModifierState.OFF
    }

    /**
     * Returns true at the first enabled value that is not a known modifier; an empty map gives
     * false.
     */
    fun hasCustomValues(): Boolean {
        for (v in enabledCodes.values) {
            if (!KeyboardLayout.modifierKeys.contains(v)) {
                return true
            }
        }
        return false
    }

    fun removeKey(binding: String, list: ArrayList<KeyEvent2>) {
        if (this.keys.remove(binding)) {
            list.add(KeyEvent2(false, false, binding))
        }
    }

    companion object {
        val defaultLabel = ResourceString(2131689968)
    }
}
