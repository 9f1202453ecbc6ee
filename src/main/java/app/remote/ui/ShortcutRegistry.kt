/*
 * Holds a fixed table of labelled shortcut combinations and the modifier key codes, and sends the
 * key events for one shortcut through a caller-supplied send function. runShortcuts validates the
 * codes and checks the connection. It then sends "down" for the selected modifiers and the main
 * key, and sends "up" for them in reverse.
 */
package app.remote.ui

import com.obdavan.remote.controller.R
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

object ShortcutRegistry {
    @JvmField
    val combinations: List<Combination> = listOf(
        Combination(ResourceText(R.string.shortcut_select_all), "KeyA", setOf("ControlLeft")),
        Combination(ResourceText(R.string.shortcut_copy), "KeyC", setOf("ControlLeft")),
        Combination(ResourceText(R.string.shortcut_paste), "KeyV", setOf("ControlLeft")),
        Combination(ResourceText(R.string.shortcut_cut), "KeyX", setOf("ControlLeft")),
        Combination(ResourceText(R.string.shortcut_undo), "KeyZ", setOf("ControlLeft")),
        Combination(ResourceText(R.string.shortcut_redo), "KeyY", setOf("ControlLeft")),
        Combination(ResourceText(R.string.shortcut_save), "KeyS", setOf("ControlLeft")),
        Combination(ResourceText(R.string.shortcut_find), "KeyF", setOf("ControlLeft")),
        Combination(ResourceText(R.string.shortcut_alt_tab), "Tab", setOf("AltLeft")),
        Combination(ResourceText(R.string.shortcut_show_desktop), "KeyD", setOf("MetaLeft")),
        Combination(ResourceText(R.string.shortcut_explorer), "KeyE", setOf("MetaLeft")),
        Combination(ResourceText(R.string.shortcut_task_manager), "Escape", setOf("ControlLeft", "ShiftLeft"))
    )
    /**
     * This list order is also the press order for selected modifiers, so Shift goes down before
     * Alt whatever order the set holds.
     */
    @JvmField
    val modifiers: List<Pair<String, String>> = listOf(
        "Ctrl" to "ControlLeft",
        "Shift" to "ShiftLeft",
        "Alt" to "AltLeft",
        "Win" to "MetaLeft"
    )
    /**
     * A main key may be any combination key or any modifier code; the combinations' modifier sets
     * are not checked against mods.
     */
    @JvmField
    val allowedCodes: Set<String> = combinations.map { it.code }.toSet() + modifiers.map { it.second }
    suspend fun runShortcuts(main: String, connected: () -> Boolean, mods: Set<String>, send: suspend (String, String) -> Unit) {
        require(main in allowedCodes && mods.all { code -> modifiers.any { it.second == code } })
        // Throws IllegalStateException before any key is sent if not connected.
        check(connected())
        val pressed: MutableList<String> = mutableListOf()
        // Modifiers go down in their fixed order before the main key; whatever was pressed is released even on failure or cancellation.
        try { (modifiers.map { it.second }.filter(mods::contains) + main).distinct().forEach { code -> check(connected()); pressed += code; send(code, "down") } } finally { withContext(NonCancellable) { pressed.asReversed().forEach { code -> if (connected()) send(code, "up") } } }
    }
}
