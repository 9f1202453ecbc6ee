/*
 * Drives the product feedback form by publishing ProductFeedbackSubmissionState through a state
 * flow, sending a submission through the transport on the given scope and mapping each returned
 * status to a form phase and notice. The phase and retryable fields mirror the last non-editing
 * phase, so a later notice can restore it. Each submission carries a Ticket of account key and
 * generation. When keyProvider reports a new key, onScopeChanged bumps the generation, cancels the
 * job and rebuilds the state, and a result for an older ticket is then discarded.
 */
package app.feedback

import kotlinx.coroutines.CoroutineScope
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ProductFeedbackViewModel(
    val scope: CoroutineScope,
    private val repository: SanitizedProductFeedbackRepository,
    private val transport: ProductFeedbackSubmitter,
    private val keyProvider: () -> String?,
) {
    private val newRequestId: () -> String = { UUID.randomUUID().toString() }

    /**
     * Who a mailed feedback names in its identity line: this platform and the signed-in account (null when signed
     * out); the app version is not known here, so it stays blank.
     */
    val config: ProductFeedbackIdentity get() = ProductFeedbackIdentity("android", "", scopeKey)

    /**
     * Account key read from keyProvider. Null means signed out: submit then does nothing and the
     * form reports signedIn as false.
     */
    private var scopeKey = keyProvider(); set(value) { field = value }

    /**
     * Incremented on every account change; a Ticket holding an older value marks its result as
     * stale.
     */
    private var generation = 0L; set(value) { field = value }

    /**
     * In-flight submission, cancelled on account change. If it still reaches handleResult, its
     * outdated ticket keeps it from touching the state.
     */
    private var submitJob: Job? = null; set(value) { field = value }

    private var callback: ProductFeedbackSubmitRequest? = null; set(value) { field = value }

    /**
     * Mirror of the last phase set by setPhase; null stands for editing and is what notice() falls
     * back on.
     */
    private var phase: SubmissionPhase? = null; set(value) { field = value }

    private var retryable = false; set(value) { field = value }

    @Suppress("ktlint:standard:backing-property-naming")
    private val _state =
        MutableStateFlow(
            initialState(ProductFeedbackDraft(), false),
        );
    /**
     * Returns the mutable flow itself, so holders can also write it.
     */
    val state: MutableStateFlow<ProductFeedbackSubmissionState> get() = _state

    /**
     * Builds an EDITING state with no notice, handoff or copy. signedIn follows scopeKey at call
     * time, and serverBound is true only for a TransportSubmitter.
     */
    fun initialState(
        draft: ProductFeedbackDraft,
        attempted: Boolean,
    ) = ProductFeedbackSubmissionState(
        draft = draft,
        attempted = attempted,
        phase = SubmissionPhase.EDITING,
        notice = null,
        signedIn = scopeKey != null,
        serverBound = transport is TransportSubmitter,
        retryable = false,
        handoff = null,
        copied = null,
    )

    /**
     * Returns the form to EDITING with the given notice and clears the mirror, so later notices
     * also land in EDITING.
     */
    private fun editing(
        current: ProductFeedbackSubmissionState,
        notice: FeedbackNotice?,
    ) {
        phase = null
        retryable = false
        _state.value =
            current.copy(
                phase = SubmissionPhase.EDITING,
                notice = notice,
                retryable = false,
            )
    }

    /**
     * Shows a notice without ending a phase kept from an earlier result. For example, after a
     * retryable UNKNOWN, a retry that gets RATE_LIMITED lands back in UNKNOWN with retryable true
     * and the rate-limit notice; with no mirrored phase it lands in EDITING.
     */
    private fun notice(
        current: ProductFeedbackSubmissionState,
        notice: FeedbackNotice,
    ) {
        val currentPhase = phase
        _state.value =
            if (currentPhase == null) {
                current.copy(
                    phase = SubmissionPhase.EDITING,
                    notice = notice,
                    retryable = false,
                )
            } else {
                current.copy(
                    phase = currentPhase,
                    notice = notice,
                    retryable = retryable,
                )
            }
    }

    /**
     * Records a non-editing phase in both the mirror and the flow, and clears any notice.
     */
    private fun setPhase(
        current: ProductFeedbackSubmissionState,
        newPhase: SubmissionPhase,
        newRetryable: Boolean,
    ) {
        phase = newPhase
        retryable = newRetryable
        _state.value =
            current.copy(
                phase = newPhase,
                notice = null,
                retryable = newRetryable,
            )
    }

    /**
     * Does nothing while the key is unchanged; otherwise it voids outstanding tickets and resets
     * job, mirror and state.
     */
    fun onScopeChanged() {
        val newKey = keyProvider()
        if (newKey == scopeKey) return
        val oldKey = scopeKey
        scopeKey = newKey
        generation += 1
        submitJob?.cancel()
        submitJob = null
        callback = null
        phase = null
        retryable = false
        val current = _state.value
        // A draft typed while signed out survives the first sign-in.
        val sameAuthenticatedDraft = oldKey == null && current.phase == SubmissionPhase.EDITING
        // Going from signed out to signed in with an EDITING draft keeps the draft and its
        // attempted flag. A switch between accounts or a sign-out starts an empty draft with
        // attempted false.
        _state.value =
            initialState(
                if (sameAuthenticatedDraft) current.draft else ProductFeedbackDraft(),
                sameAuthenticatedDraft && current.attempted,
            )
    }

    /**
     * Signed-out calls return with no state change. The SUBMITTING state is copied from the
     * current argument, not from _state, with handoff and copy cleared.
     */
    fun submit(
        request: ProductFeedbackSubmitRequest,
        operation: SubmitOperation,
        current: ProductFeedbackSubmissionState,
    ) {
        val currentScope = scopeKey ?: return
        val ticket = Ticket(currentScope, generation)
        _state.value =
            current.copy(
                phase = SubmissionPhase.SUBMITTING,
                notice = null,
                retryable = false,
                handoff = null,
                copied = null,
            )
        // With UnavailableSubmitter the result is handled at once, so the form leaves SUBMITTING
        // before submit returns and no job is stored.
        val remote =
            when (transport) {
                UnavailableSubmitter -> {
                    handleResult(ticket, operation, FeedbackTransportResult(FeedbackTransportStatus.UNAVAILABLE))
                    return
                }

                is TransportSubmitter -> transport
            }
        val job =
            scope.launch {
                val result =
                    try {
                        // The request runs under NonCancellable, so a cancelled job does not cut
                        // it off midway. Any throwable, cancellation included, becomes UNKNOWN.
                        withContext(NonCancellable) { remote.client.submitProductFeedback(request) }
                    } catch (e: CancellationException) {
                        FeedbackTransportResult(FeedbackTransportStatus.UNKNOWN)
                    } catch (e: Throwable) {
                        FeedbackTransportResult(FeedbackTransportStatus.UNKNOWN)
                    }
                handleResult(ticket, operation, result)
            }
        submitJob = job
    }

    private fun handleResult(
        ticket: Ticket,
        operation: SubmitOperation,
        result: FeedbackTransportResult,
    ) {
        // Stale if the generation moved or the current key differs from the ticket's.
        // onScopeChanged resets only if the key really changed, and the result is dropped either
        // way.
        if (ticket.generation != generation || ticket.scopeKey != scopeKey || keyProvider() != ticket.scopeKey) {
            onScopeChanged()
            return
        }
        submitJob = null
        val current = _state.value
        // A result applies only while SUBMITTING, so one arriving after a reset or dismissal
        // changes nothing.
        if (current.phase != SubmissionPhase.SUBMITTING) return
        val status = result.status
        when (status) {
            FeedbackTransportStatus.ACCEPTED -> {
                callback = null
                phase = null
                retryable = false
                // Clears the draft and shows ACCEPTED, where canSubmit is true.
                _state.value = initialState(ProductFeedbackDraft(), false).copy(phase = SubmissionPhase.ACCEPTED)
            }

            FeedbackTransportStatus.PROCESSING -> {
                setPhase(current, SubmissionPhase.PROCESSING, false)
            }

            FeedbackTransportStatus.FAILED -> {
                if (!result.retryable) callback = null
                editing(current, FeedbackNotice.FAILED)
            }

            FeedbackTransportStatus.UNKNOWN,
            FeedbackTransportStatus.NOT_FOUND,
            -> {
                // NOT_FOUND is always retryable, UNKNOWN only when the result says so; under
                // UNKNOWN this flag picks retry or settled text.
                setPhase(
                    current,
                    SubmissionPhase.UNKNOWN,
                    status == FeedbackTransportStatus.NOT_FOUND || result.retryable,
                )
            }

            FeedbackTransportStatus.CONFLICT,
            FeedbackTransportStatus.INVALID,
            -> {
                // For SUBMIT the form returns to EDITING, showing REJECTED for INVALID and FAILED
                // for CONFLICT. Other operations only show FAILED over any kept phase.
                if (operation == SubmitOperation.SUBMIT) {
                    if (status == FeedbackTransportStatus.CONFLICT) callback = null
                    editing(
                        current,
                        if (status == FeedbackTransportStatus.INVALID) FeedbackNotice.REJECTED else FeedbackNotice.FAILED,
                    )
                } else {
                    notice(current, FeedbackNotice.FAILED)
                }
            }

            // These statuses keep the draft and go through notice(), so a phase kept from an
            // earlier result survives.
            FeedbackTransportStatus.RATE_LIMITED -> {
                notice(current, FeedbackNotice.RATE_LIMITED)
            }

            FeedbackTransportStatus.UNAVAILABLE -> {
                notice(current, FeedbackNotice.UNAVAILABLE)
            }

            FeedbackTransportStatus.SIGN_IN_REQUIRED -> {
                notice(current, FeedbackNotice.SIGN_IN_REQUIRED)
            }
        }
    }

    /**
     * Re-checks the account first, which may already reset the form. It then empties the form only
     * from ACCEPTED or a non-retryable UNKNOWN and ignores every other phase.
     */
    fun dismissAccepted() {
        onScopeChanged()
        val current = _state.value.phase
        if (current != SubmissionPhase.ACCEPTED && !(current == SubmissionPhase.UNKNOWN && !_state.value.retryable)) {
            return
        }
        callback = null
        phase = null
        retryable = false
        _state.value = initialState(ProductFeedbackDraft(), false)
    }
}
