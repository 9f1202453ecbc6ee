/*
 * Snapshot of the power screen: its phase, the available actions, the chosen action and an
 * optional message.
 */
package app.power

import app.remote.ui.LabelProvider

data class PreparePowerUiState(
    val phase: PreparePhase = PreparePhase.IDLE,
    val actions: Set<String> = emptySet(),
    val action: String? = null,
    val message: LabelProvider? = null
)
