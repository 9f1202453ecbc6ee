package app.remote.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

// The names KeyboardKt gives the on-screen keyboard's pieces; KeyboardLayout, KeyKind, PlatformType,
// ShortcutRegistry's Combination and ComputerRegistry (the key state) hold them.

/** The host's keyboard family (KeyboardLayout's PlatformType). */
typealias HostPlatform = PlatformType

/** How a key behaves (KeyboardLayout's KeyKind). */
typealias KeyType = KeyKind

/** A key combination sent in one go (ShortcutRegistry's Combination). */
typealias KeyCombination = Combination

/** The key's code as the host names it. */
val KeyModel.keyCode: String get() = code

/** The key's width in key units, its weight in the row. */
val KeyModel.weight: Float get() = width

val KeyModel.type: KeyType get() = kind

@Composable
fun LabelProvider.asString(): String = labelAt(0)

/** What a screen reader says for the key: its spoken label, then whether it is down or its modifier is on. */
fun KeyModel.describe(context: Context, state: ModifierState, modifierActive: Boolean, pressed: Boolean): String {
    val spoken = spokenLabel.labelFor(context)
    return when {
        state == ModifierState.LOCKED -> "$spoken，已锁定"
        modifierActive -> "$spoken，已选中"
        pressed -> "$spoken，已按下"
        else -> spoken
    }
}

/** Whether the host's OS label names a Mac. */
fun isMacOs(label: String?): Boolean = PlatformKeys.isMac(label)

/** The full keyboard of a wide screen. */
fun buildWideRows(platform: HostPlatform): List<List<KeyModel>> = buildKeyboardRows(platform)

/** The compact layer: function keys, navigation cluster, arrows and modifiers. */
fun buildMainRows(platform: HostPlatform): List<List<KeyModel>> = buildRows(platform)

/** The typing layer: number, letter and space rows. */
fun buildTypingRows(platform: HostPlatform): List<List<KeyModel>> = typingRows(platform)

/** The compact keyboard's two layers. */
enum class KeyLayer {
    MAIN,
    TYPING,
}

/** One key event for the host (Event): the key's code, down or up, and whether it is an auto-repeat. */
typealias KeyEvent = Event

/** A key event under the name ComputerRegistry gives it. */
typealias KeyEvent2 = Event

/** The key event for [code] in the order the keyboard's callers give its fields: [down], [repeat], [code]. */
fun KeyEvent(down: Boolean, repeat: Boolean, code: String): Event = Event(code, down, repeat)

fun KeyEvent2(down: Boolean, repeat: Boolean, code: String): Event = Event(code, down, repeat)

/**
 * The on-screen keyboard's key state is ComputerRegistry (built with the host platform and a clock): keys holds the
 * codes the host has down, enabledCodes the keys under a finger, statusByCode each modifier's state, modesByCode
 * how a held modifier was used, extras each modifier's last tap time, activeEntry the hint line.
 */
typealias KeyboardState = ComputerRegistry

/** The codes that the host holds down, in the order they went down. */
val ComputerRegistry.heldKeys: Set<String> get() = keys

/** The keys under a finger: each press's id (a pointer's or the panel's) and the key code it holds. */
val ComputerRegistry.pressedKeys: MutableMap<Long, String> get() = enabledCodes

/** The hint line over the keys; null while there is none. */
val ComputerRegistry.hint: ResourceString? get() = activeEntry

fun ComputerRegistry.modifierStateOf(code: String): ModifierState = getStatus(code)

fun ComputerRegistry.reset() = clearAll()

@Composable
fun hintText(hint: ResourceString): String = hint.labelAt(0)

private fun ComputerRegistry.now(): Long = (scope() as Number).toLong()

/**
 * Presses [key] and returns the events for the host. A modifier goes down at once; any other key takes the modifiers
 * that are on (ONCE or LOCKED) or held down with it, and a held modifier so used counts as a chord, not a tap.
 */
fun ComputerRegistry.press(key: KeyModel): List<KeyEvent> {
    val events = ArrayList<KeyEvent>()
    if (key.code in enabledCodes.values) return events
    if (key.kind != KeyKind.MODIFIER) {
        activeEntry = null
        for (modifier in MODIFIER_KEYS) {
            val held = modifier in enabledCodes.values
            if (held) modesByCode[modifier] = ToggleState(true, 0)
            if (held || getStatus(modifier) != ModifierState.OFF) addKey(modifier, events)
        }
    }
    enabledCodes[(enabledCodes.keys.maxOrNull() ?: 0L) + 1] = key.code
    addKey(key.code, events)
    return events
}

/**
 * Lifts the last pressed key and returns the events for the host. A modifier tapped on its own cycles OFF → ONCE →
 * LOCKED (a second tap within 350 ms, else OFF) → OFF and stays down while not OFF; a modifier used in a chord goes up
 * unless LOCKED. After the last key, the ONCE modifiers go up, in reverse order.
 */
fun ComputerRegistry.release(): List<KeyEvent> {
    val events = ArrayList<KeyEvent>()
    val id = enabledCodes.keys.lastOrNull() ?: return events
    val code = enabledCodes.getValue(id)
    enabledCodes.remove(id)
    if (code !in MODIFIER_KEYS) {
        removeKey(code, events)
        if (enabledCodes.isEmpty()) {
            for (modifier in MODIFIER_KEYS.reversed()) {
                if (getStatus(modifier) == ModifierState.ONCE) {
                    statusByCode[modifier] = ModifierState.OFF
                    removeKey(modifier, events)
                }
            }
        }
    } else if (modesByCode.remove(code)?.enabled == true) {
        if (getStatus(code) != ModifierState.LOCKED) {
            statusByCode[code] = ModifierState.OFF
            removeKey(code, events)
        }
    } else {
        val now = now()
        val next = when (getStatus(code)) {
            ModifierState.OFF -> {
                extras[code] = now
                ModifierState.ONCE
            }
            ModifierState.ONCE ->
                if (now - (extras[code] ?: 0L) <= 350L) ModifierState.LOCKED else ModifierState.OFF
            ModifierState.LOCKED -> ModifierState.OFF
        }
        statusByCode[code] = next
        if (next == ModifierState.OFF) removeKey(code, events)
    }
    return events
}

/** The key state under the names the key press and lift handlers give it (KeyPressHandler, KeyboardPanelLiftAction). */
typealias RemoteState = ComputerRegistry

typealias RemotePcKeyboardState = ComputerRegistry

/** How a held modifier was used (modesByCode): [consumed] in a chord, or [sent] to the host; neither is a plain tap. */
typealias ModifierUsage = ToggleState

/** A modifier not yet used. */
fun ModifierUsage(): ModifierUsage = ToggleState(false, 1)

val ToggleState.consumed: Boolean get() = enabled

val ToggleState.sent: Boolean get() = pending

/** The hint shown while Ctrl+Alt+Delete is held for a Windows host (the registry's only label). */
val ComputerRegistry.Companion.CTRL_ALT_DELETE: ResourceString get() = defaultLabel

/** Each held modifier's use ([modesByCode]). */
val ComputerRegistry.toggleStates: MutableMap<String, ToggleState> get() = modesByCode

val ComputerRegistry.modifierUsage: MutableMap<String, ToggleState> get() = modesByCode

/** The press ids whose lift releases nothing (a Ctrl+Alt+Delete recorded without sending its modifiers). */
val ComputerRegistry.heldKeyIds: MutableSet<Long> get() = pendingKeys

val ComputerRegistry.suppressedLifts: MutableSet<Long> get() = pendingKeys

val ComputerRegistry.modifierStates: MutableMap<String, ModifierState> get() = statusByCode

/** Each modifier's last tap time ([extras]), for the 350 ms double tap. */
val ComputerRegistry.lastModifierTapAt: MutableMap<String, Long> get() = extras

val ComputerRegistry.clock: () -> Long get() = { now() }

fun ComputerRegistry.modifierState(code: String): ModifierState = getStatus(code)

fun ComputerRegistry.hasPressedKeys(): Boolean = enabledCodes.isNotEmpty()

fun ComputerRegistry.releaseKey(code: String, list: ArrayList<KeyEvent>) = removeKey(code, list)

/** Sends the events of a key press to the host through [send] (KeyboardPanel's sendEvents). */
fun handleCombinationSent(state: KeyboardState, send: State<(List<KeyEvent>) -> Boolean>, revision: MutableIntState, events: List<KeyEvent>) =
    sendEvents(state, send, revision, events)

/** Sends the events of a key lift to the host through [send], a State of the send callback (KeyboardPanel's sendEvents). */
@Suppress("UNCHECKED_CAST")
fun dispatchPassCombination(state: KeyboardState, send: State<*>, revision: MutableIntState, events: List<KeyEvent>) =
    sendEvents(state, send as State<(List<KeyEvent>) -> Boolean>, revision, events)

/**
 * Auto-repeat of a held key: while press [id] still holds [key], a repeat key-down goes to the host. The 500 ms delay
 * and 50 ms interval are guesses (a PC keyboard's usual repeat); the first commit holds no body for it.
 */
suspend fun repeatKeyWhileHeld(state: KeyboardState, id: Long, key: KeyModel, send: State<(List<KeyEvent>) -> Boolean>, revision: MutableIntState) {
    delay(500L)
    while (state.enabledCodes[id] == key.code) {
        handleCombinationSent(state, send, revision, listOf(KeyEvent(true, true, key.code)))
        delay(50L)
    }
}
