package app.remote.ui

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** A shortcut combination presses modifiers first and releases every pressed key, even when a send fails. */
class ShortcutRegistryTest {
    @Test
    fun releasesPressedKeysInReverseWhenASendFails() {
        val sent = mutableListOf<String>()
        val failure = runCatching {
            runBlocking {
                ShortcutRegistry.runShortcuts("Escape", { true }, setOf("ShiftLeft", "ControlLeft")) { code, action ->
                    sent += "$code $action"
                    if (code == "Escape" && action == "down") error("lost")
                }
            }
        }.exceptionOrNull()
        assertEquals("lost", failure?.message)
        assertEquals(
            listOf("ControlLeft down", "ShiftLeft down", "Escape down", "Escape up", "ShiftLeft up", "ControlLeft up"),
            sent,
        )
    }
}
