/*
 * Holds referral UI state in a StateFlow, plus counters and job handles that callers can use to
 * tell stale work apart. reset bumps both counters, cancels both jobs and restores a default
 * state. resolveLabel bumps version only when the provided label changes.
 */
package app.remote.ui

import app.commerce.ReferralApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class LabelStateHolder(
    val scope: CoroutineScope,
    val labelProvider: () -> String,
    val refundGate: () -> ReferralApi,
    val ineligibleMessageProvider: () -> String,
    /** Runs after a referral code binds (ConnectionCheckCoroutine), once the new state is written. */
    val fallbackProvider: () -> Unit,
) {
    val state = MutableStateFlow(ReferralUiState())
    val uiState: StateFlow<ReferralUiState> = state.asStateFlow()

    var lastLabel: String? = null
    var version = 0L
    var lastId: Long = -1L
    var generation = 0L
    var primaryJob: Job? = null
    var secondaryJob: Job? = null

    fun clearError() {
        val current = state.value
        // The copy is skipped when there is no error to clear.
        if (current.error != null) {
            state.value = current.copy(error = null)
        }
    }

    fun reset() {
        version++
        generation++
        primaryJob?.cancel()
        secondaryJob?.cancel()
        // Nulling the handles lets later code see that no job is running.
        primaryJob = null
        secondaryJob = null
        state.value = ReferralUiState()
    }

    fun resolveLabel(): String {
        val current = labelProvider()
        // The first call always bumps version, because lastLabel starts null and the provider
        // returns a non-null String.
        if (current != lastLabel) {
            lastLabel = current
            version++
        }
        return current
    }
}
