package app.remote.ui

import android.content.Context
import androidx.compose.runtime.Composable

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

/** The keys under a finger. */
val ComputerRegistry.pressedKeys: Map<String, String> get() = enabledCodes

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
            if (held) modesByCode[modifier] = true
            if (held || getStatus(modifier) != ModifierState.OFF) addKey(modifier, events)
        }
    }
    enabledCodes[key.code] = key.code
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
    val code = enabledCodes.keys.lastOrNull() ?: return events
    enabledCodes.remove(code)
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
    } else if (modesByCode.remove(code) != null) {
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
                if (now - ((extras[code] as? Long) ?: 0L) <= 350L) ModifierState.LOCKED else ModifierState.OFF
            ModifierState.LOCKED -> ModifierState.OFF
        }
        statusByCode[code] = next
        if (next == ModifierState.OFF) removeKey(code, events)
    }
    return events
}
