/*
 * Acts on the lift of a key that the registry's pressedKeys tracks. It changes the registry's
 * shared maps for pressed keys, suppressed lifts, modifier usage, modifier state and tap times.
 * For an ordinary key it releases that key, and once no keys remain held it also drops the
 * one-shot modifiers that went unused. For a modifier it steps the modifier through OFF, ONCE and
 * LOCKED, depending on whether the tap was used and how fast it came. The release events it
 * gathers then go to dispatchPassCombination, along with the pending combination and callback
 * state.
 */
package app.remote.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Job

/** Handles a key lift: cancels its repeat job, releases the key and settles sticky modifiers. */
class KeyboardPanelLiftAction(
    private val passActionsByCode: SnapshotStateMap<Long, Job>,
    private val registry: RemotePcKeyboardState,
    private val pendingCombination: State<*>,
    private val callbackState: MutableIntState
) : kotlin.jvm.functions.Function1<Long, Unit> {
operator override fun invoke(key: Long) {
        // This stops any auto-repeat job first, so it cannot send again for a key that is being
        // released. A missing job is simply skipped.
        passActionsByCode.remove(key)?.cancel(null)
        val lastTapAt = registry.lastModifierTapAt
        val clock = registry.clock
        val usages = registry.modifierUsage
        val states = registry.modifierStates
        val name = registry.pressedKeys.remove(key)
        val sentCodes: List<KeyEvent>
        // A key not found in pressedKeys adds no release events, but the dispatch at the end still
        // runs with an empty list.
        if (name == null) {
            sentCodes = emptyList()
        } else {
            val released = ArrayList<KeyEvent>()
            // If the lift was marked as suppressed, that mark is used up here and the key gets no
            // release event.
            if (!registry.suppressedLifts.remove(key)) {
                val modifiers = KeyboardLayout.modifierKeys
                if (!modifiers.contains(name)) {
                    registry.releaseKey(name, released)
                    if (!registry.hasPressedKeys()) {
                        // Release one-shot modifiers that were not used, in reverse order
                        val onceModifiers = modifiers.filter {
                            // A ONCE modifier that has a usage entry was used by this key, so it
                            // stays on.
                            registry.modifierState(it) == ModifierState.ONCE && !usages.containsKey(it)
                        }
                        // Releases in the reverse of KeyboardLayout.modifierKeys order.
                        for (modifier in onceModifiers.reversed()) {
                            states[modifier] = ModifierState.OFF
                            registry.releaseKey(modifier, released)
                        }
                    }
                } else {
                    // Removing the usage entry means the next press of this modifier starts with
                    // no recorded use.
                    val usage = usages.remove(name) ?: ModifierUsage()
                    // Only a tap that nothing consumed or sent changes the sticky state.
                    if (!usage.consumed && !usage.sent) {
                        when (registry.modifierState(name)) {
                            ModifierState.OFF -> {
                                states[name] = ModifierState.ONCE
                                lastTapAt[name] = clock()
                            }
                            ModifierState.ONCE -> {
                                // A second tap within 350 ms locks the modifier
                                val now = clock()
                                val lastTap = lastTapAt[name]
                                // A missing tap time counts as 0. For example, a tap at 1000 ms
                                // and again at 1300 ms gives 300, which is at most 350, so the
                                // modifier becomes LOCKED. A second tap at 1400 ms gives 400, so
                                // it becomes OFF.
                                states[name] = if (now - (lastTap ?: 0L) <= 350L) ModifierState.LOCKED else ModifierState.OFF
                            }
                            ModifierState.LOCKED -> states[name] = ModifierState.OFF
                        }
                        // Only OFF releases the key, so a ONCE or LOCKED modifier stays held for
                        // the keys that follow.
                        if (registry.modifierState(name) == ModifierState.OFF) {
                            registry.releaseKey(name, released)
                        }
                    } else if (registry.modifierState(name) != ModifierState.LOCKED) {
                        states[name] = ModifierState.OFF
                        registry.releaseKey(name, released)
                    }
                }
            }
            sentCodes = released
        }
        // Runs for every lift, including one that produced no events.
        dispatchPassCombination(registry, pendingCombination, callbackState, sentCodes)
    }
}
