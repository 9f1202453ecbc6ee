package app.remote.haptics

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.selection.selectable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import app.haptics.ActionHaptics
import app.haptics.ActionType

/**
 * [selectable] that plays the tap haptic before [onClick]. No indication is drawn: the caller
 * reads [interactionSource] and draws its own pressed background.
 */
fun Modifier.hapticSelectable(
    selected: Boolean,
    interactionSource: MutableInteractionSource,
    enabled: Boolean = true,
    role: Role? = null,
    onClick: () -> Unit,
): Modifier = composed {
    val haptics = ActionHaptics(LocalView.current)
    selectable(
        selected = selected,
        interactionSource = interactionSource,
        indication = null,
        enabled = enabled,
        role = role,
        onClick = {
            haptics.perform(ActionType.TAP)
            onClick()
        },
    )
}
