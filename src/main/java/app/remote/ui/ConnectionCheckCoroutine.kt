/*
 * Runs the two referral calls of a LabelStateHolder in its scope: loadStatus fetches the status
 * and redeem submits a code, and each launches a ConnectionCheckCoroutine whose variant picks the
 * step. Each launch captures the holder's generation when it starts. It writes to state only while
 * that generation is unchanged. loadStatus cancels primaryJob and increments generation itself,
 * while redeem only reads it. A failed service call becomes Absent or an UNAVAILABLE refusal, and
 * cancellation is always rethrown.
 */
package app.remote.ui

import app.commerce.Absent
import app.commerce.Bound
import app.commerce.BoundReferral
import app.commerce.DraftKind
import app.commerce.RefusedResult
import app.commerce.ReferralApi
import app.commerce.ReferralRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * One service call plus the state write that follows it; variant 0 runs checkAndUpdate and any
 * other value runs checkOutcome, with key being the account id or the code.
 */
private class ConnectionCheckCoroutine(
    private val variant: Int,
    private val source: ReferralApi,
    private val isEnabled: () -> Boolean,
    private val owner: LabelStateHolder,
    private val key: String,
) {
    suspend fun run() {
        if (variant == 0) {
            checkAndUpdate()
        } else {
            checkOutcome()
        }
    }

    /**
     * Builds a fresh ReferralUiState from accountId and status only, so any other field takes its
     * constructor default instead of carrying over from the previous state.
     */
    private suspend fun checkAndUpdate() {
        val status =
            try {
                (source as ReferralRepository).fetchStatus()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the job stops the coroutine instead of counting as a
                // failed call.
                throw e
            } catch (e: Throwable) {
                Absent
            }
        // isEnabled compares the captured generation with the holder's current one; once a newer
        // load has moved it on, the result is dropped.
        if (isEnabled()) {
            owner.state.value = ReferralUiState(accountId = key, status = status)
        }
    }

    /**
     * Merges the result into the current state with copy, so a status loaded in the meantime is
     * kept on a refusal.
     */
    private suspend fun checkOutcome() {
        val result =
            try {
                (source as ReferralRepository).redeem(key)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                RefusedResult(DraftKind.UNAVAILABLE)
            }
        if (isEnabled()) {
            val isSuccess = result is BoundReferral
            val previous = owner.state.value
            // A DISABLED refusal sets entryHidden, and no later result clears it: false with
            // DISABLED gives true, and true stays true for any other error or success.
            owner.state.value =
                when (result) {
                    is BoundReferral ->
                        previous.copy(
                            status = Bound(binding = result.binding),
                            submitting = false,
                            error = null,
                        )
                    is RefusedResult ->
                        previous.copy(
                            submitting = false,
                            error = result.error,
                            entryHidden = previous.entryHidden || result.error == DraftKind.DISABLED,
                        )
                    // redeem gives one of the two results above.
                    else -> throw NoWhenBranchMatchedException()
                }
            // fallbackProvider runs only after a bind that was also written to state.
            if (isSuccess) {
                owner.fallbackProvider()
            }
        }
    }
}

/**
 * Loads the referral status of [accountId] (variant 0). A later load or a reset drops its result; a referral service
 * that cannot be reached leaves the state as it is.
 */
internal fun LabelStateHolder.loadStatus(accountId: String) {
    // Cancelling and bumping generation together mean a superseded load stops, or its result fails
    // the check if it already returned.
    primaryJob?.cancel()
    val current = ++generation
    primaryJob = scope.launch {
        // If refundGate throws or returns null, the job ends without touching state.
        val api = runCatching { refundGate() }.getOrNull() ?: return@launch
        ConnectionCheckCoroutine(0, api, { generation == current }, this@loadStatus, accountId).run()
    }
}

/** Sends [code] to be bound (variant 1) when the page allows it (DraftRules.canSubmitDraft); a reset drops the result. */
internal fun LabelStateHolder.redeem(code: String) {
    // When DraftRules refuses the code, nothing changes, not even submitting.
    if (!DraftRules.canSubmitDraft(code, state.value)) return
    state.value = state.value.copy(submitting = true, error = null)
    // generation is read, not incremented, so a status load started afterwards also drops this
    // result.
    val current = generation
    secondaryJob = scope.launch {
        val api = runCatching { refundGate() }.getOrNull()
        if (api == null) {
            // Unlike a failed load, an unreachable service ends submitting with an UNAVAILABLE
            // error, and this write skips the generation check.
            state.value = state.value.copy(submitting = false, error = DraftKind.UNAVAILABLE)
            return@launch
        }
        ConnectionCheckCoroutine(1, api, { generation == current }, this@redeem, code).run()
    }
}
