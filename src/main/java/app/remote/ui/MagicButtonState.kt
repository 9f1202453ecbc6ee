/*
 * Decides which timed action buttons to show for the current phase, time, focus and per-command
 * usage counts; applying an action starts a new phase or resets to idle.
 */
package app.remote.ui

internal data class MagicButtonState(val phase: String = "idle", val startedAt: Long = 0, val focusAt: Long? = null) {
    fun resolveActions(now: Long, forceShow: Boolean, isMobile: Boolean, usage: Map<String, Int>): List<MagicAction> {
        // When not on mobile, every action is hidden unless the buttons are forced to show.
        if (!forceShow && !isMobile) return emptyList()
        val rule = MagicButtonRules.rules[phase] ?: return emptyList()
        val age = now - startedAt
        // Actions show only while the phase age is in [warmupMs, lifetimeMs).
        if (age < rule.warmupMs || age >= rule.lifetimeMs) return emptyList()
        if (rule.requiresFocus && !isFocused(now)) return emptyList()
        // A used command sorts after its natural priority by 12 plus its count, e.g. priority 2
        // used 3 times sorts as 17.
        return rule.actions.mapIndexed(::MagicAction).sortedBy { action -> usage[action.command]?.let { action.naturalPriority + 12 + it } ?: action.naturalPriority }
    }

    /**
     * Focus lasts 3 seconds; a null or future focusAt is unfocused.
     */
    fun isFocused(now: Long): Boolean = focusAt?.let { now - it in 0..<3_000 } ?: false

    fun applyAction(now: Long, action: String): MagicButtonState = when {
        // Without recent focus, ctrl-a falls through to a reset.
        action == "ctrl-a" && isFocused(now) -> copy(phase = "selected", startedAt = now)
        action == "ctrl-c" -> copy(phase = "copied", startedAt = now)
        else -> MagicButtonState()
    }

    override fun toString(): String = "MagicButtons(phase=$phase, at=$startedAt, focusAt=$focusAt)"
}
