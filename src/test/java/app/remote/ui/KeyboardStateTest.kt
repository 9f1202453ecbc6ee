package app.remote.ui

import org.junit.Assert.assertEquals
import org.junit.Test

/** The on-screen PC keyboard's modifier rule: a tap holds a modifier for one key, a quick second tap locks it. */
class KeyboardStateTest {
    private var now = 0L
    private val state = KeyboardState(PlatformType.WINDOWS) { now }
    private val ctrl = createKey("ControlLeft", PlatformType.WINDOWS, 1f)
    private val keyC = createKey("KeyC", PlatformType.WINDOWS, 1f)

    private fun tap(key: KeyModel): List<KeyEvent> = state.press(key) + state.release()

    private fun down(code: String) = KeyEvent(true, false, code)

    private fun up(code: String) = KeyEvent(false, false, code)

    @Test
    fun tappedModifierHoldsForTheNextKeyOnly() {
        assertEquals(listOf(down("ControlLeft")), tap(ctrl))
        assertEquals(ModifierState.ONCE, state.modifierStateOf("ControlLeft"))
        assertEquals(listOf(down("KeyC"), up("KeyC"), up("ControlLeft")), tap(keyC))
        assertEquals(ModifierState.OFF, state.modifierStateOf("ControlLeft"))
    }

    @Test
    fun secondTapWithin350msLocksUntilTappedAgain() {
        tap(ctrl)
        now = 350
        assertEquals(emptyList<KeyEvent>(), tap(ctrl))
        assertEquals(ModifierState.LOCKED, state.modifierStateOf("ControlLeft"))
        assertEquals(listOf(down("KeyC"), up("KeyC")), tap(keyC))
        assertEquals(listOf(up("ControlLeft")), tap(ctrl))

        // A second tap after 350 ms turns the modifier off instead.
        now = 1_000
        tap(ctrl)
        now = 1_351
        assertEquals(listOf(up("ControlLeft")), tap(ctrl))
        assertEquals(ModifierState.OFF, state.modifierStateOf("ControlLeft"))
    }
}
