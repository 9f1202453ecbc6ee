package app.remote.ui

import android.content.Context
import androidx.compose.runtime.Composable

// The names KeyboardKt gives the on-screen keyboard's pieces; KeyboardLayout, KeyKind, PlatformType and
// ShortcutRegistry's Combination hold them.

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

/** One key event for the host: [down] or up, [repeat] for an auto-repeat, and the key's [code]. */
data class KeyEvent(val down: Boolean, val repeat: Boolean, val code: String)

/** The hint line over the keys while a modifier is on. */
@Composable
fun hintText(hint: ModifierState): String = when (hint) {
    ModifierState.LOCKED -> "修饰键已锁定，再点一次解除"
    else -> "修饰键作用于下一个按键，快速点两次可锁定"
}

/**
 * The on-screen keyboard's key state for one host platform. A modifier tapped on its own goes ONCE (held for the next
 * key), a second tap within 350 ms ([clock]) locks it, a third tap turns it off; a modifier held while another key is
 * pressed acts as a plain chord. Each change returns the key events the host must get.
 */
class KeyboardState(val platform: HostPlatform, private val clock: () -> Long) {
    /** Codes that the host holds down, in the order they went down. */
    val heldKeys = LinkedHashSet<String>()

    /** The on-screen keys under a finger, by press. */
    val pressedKeys = LinkedHashMap<Long, String>()

    private val modifierStates = HashMap<String, ModifierState>()
    private val lastModifierTapAt = HashMap<String, Long>()

    /** Modifiers held by a finger while another key went down: their lift ends a chord, not a tap. */
    private val chorded = HashSet<String>()
    private var nextPress = 0L

    /** LOCKED while a modifier is locked, ONCE while one is on for the next key, else null. */
    val hint: ModifierState?
        get() = when {
            ModifierState.LOCKED in modifierStates.values -> ModifierState.LOCKED
            ModifierState.ONCE in modifierStates.values -> ModifierState.ONCE
            else -> null
        }

    fun modifierStateOf(code: String): ModifierState = modifierStates[code] ?: ModifierState.OFF

    fun reset() {
        heldKeys.clear()
        pressedKeys.clear()
        modifierStates.clear()
        lastModifierTapAt.clear()
        chorded.clear()
    }

    fun press(key: KeyModel): List<KeyEvent> {
        val events = ArrayList<KeyEvent>()
        if (key.code in pressedKeys.values) return events
        if (key.kind != KeyKind.MODIFIER) {
            // Modifiers that are on or held go down first, so the host gets the combination.
            for (modifier in MODIFIER_KEYS) {
                val held = modifier in pressedKeys.values
                if (held) chorded.add(modifier)
                if (held || modifierStateOf(modifier) != ModifierState.OFF) down(modifier, events)
            }
        }
        pressedKeys[nextPress++] = key.code
        down(key.code, events)
        return events
    }

    /** Lifts the last pressed key. */
    fun release(): List<KeyEvent> {
        val events = ArrayList<KeyEvent>()
        val press = pressedKeys.keys.lastOrNull() ?: return events
        val code = pressedKeys.remove(press)!!
        if (code !in MODIFIER_KEYS) {
            up(code, events)
            if (pressedKeys.isEmpty()) {
                // One-shot modifiers have served their key: they go up, in reverse order.
                for (modifier in MODIFIER_KEYS.reversed()) {
                    if (modifierStateOf(modifier) == ModifierState.ONCE) {
                        modifierStates[modifier] = ModifierState.OFF
                        up(modifier, events)
                    }
                }
            }
        } else if (chorded.remove(code)) {
            if (modifierStateOf(code) != ModifierState.LOCKED) {
                modifierStates[code] = ModifierState.OFF
                up(code, events)
            }
        } else {
            val now = clock()
            val next = when (modifierStateOf(code)) {
                ModifierState.OFF -> {
                    lastModifierTapAt[code] = now
                    ModifierState.ONCE
                }
                ModifierState.ONCE ->
                    if (now - (lastModifierTapAt[code] ?: 0L) <= 350L) ModifierState.LOCKED else ModifierState.OFF
                ModifierState.LOCKED -> ModifierState.OFF
            }
            modifierStates[code] = next
            if (next == ModifierState.OFF) up(code, events)
        }
        return events
    }

    private fun down(code: String, events: MutableList<KeyEvent>) {
        if (heldKeys.add(code)) events.add(KeyEvent(true, false, code))
    }

    private fun up(code: String, events: MutableList<KeyEvent>) {
        if (heldKeys.remove(code)) events.add(KeyEvent(false, false, code))
    }
}
