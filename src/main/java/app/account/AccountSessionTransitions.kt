/*
 * Drives an account session's lifecycle: evaluateSession derives a phase from a stored session
 * record at a given time, and applyEvent moves an existing state to its next phase for one event.
 * Every timestamp must be a canonical instant as checked by parseInstant, and any broken rule
 * throws InvalidAccountDataException with a short code through fail. Refresh is a two-step
 * exchange: RefreshStarted moves the state to REFRESHING, and only from there may RefreshSucceeded
 * or RefreshFailed be applied. Revocation and sign-out go through withState, which drops all
 * session data.
 */
package app.account

import java.time.Instant

internal object AccountSessionTransitions {
    /**
     * Caller diagnostic codes must be 1 to 64 lowercase letters, digits or hyphens, so a code like
     * "Network Error" is rejected.
     */
    private val idPattern = Regex("^[a-z0-9-]{1,64}$")

    fun evaluateSession(
        sessionRecord: AccountSessionSecretRecord,
        transitionedAt: String,
    ): AccountSessionLifecycleState {
        // The time is checked before the record, so a bad time reports its own code; the non-null
        // assertions below throw if a timestamp is not canonical.
        if (parseInstant(transitionedAt) == null) fail("invalid-account-session-transition-time")
        AccountRecordValidator.validateSessionRecord(sessionRecord)
        val transitionInstant = parseInstant(transitionedAt)!!
        val expiresAt = parseInstant(sessionRecord.expiresAt)!!
        // Expiry wins over refresh, and both bounds are inclusive: with refreshAfter 09:00 and
        // expiresAt 10:00, a time of 09:30 gives REFRESH_REQUIRED and 10:00 gives
        // RECOVERY_REQUIRED. An unreadable refreshAfter gives ACTIVE.
        val phase = when {
            expiresAt <= transitionInstant -> AccountSessionState.RECOVERY_REQUIRED
            sessionRecord.refreshAfter != null &&
                parseInstant(sessionRecord.refreshAfter)?.let { it <= transitionInstant } == true -> AccountSessionState.REFRESH_REQUIRED
            else -> AccountSessionState.ACTIVE
        }
        return AccountSessionLifecycleState(
            schemaVersion = 1,
            phase = phase,
            providerId = sessionRecord.providerId,
            accountId = sessionRecord.accountId,
            sessionId = sessionRecord.sessionId,
            refreshAfter = sessionRecord.refreshAfter,
            expiresAt = sessionRecord.expiresAt,
            updatedAt = sessionRecord.updatedAt,
            transitionedAt = transitionedAt,
            diagnosticCode = null,
        )
    }

    fun applyEvent(
        state: AccountSessionLifecycleState,
        event: SessionEvent,
    ): AccountSessionLifecycleState {
        val expiresAt = state.expiresAt
        val phase = state.phase
        // The event time is checked once here, so the branches below can assert it non-null.
        if (parseInstant(event.occurredAt) == null) fail("invalid-account-session-transition-time")
        when (event) {
            is RefreshStarted -> {
                // A refresh may start only from ACTIVE or REFRESH_REQUIRED. Starting past expiry
                // goes straight to recovery, and the session fields are kept by copy.
                if (phase != AccountSessionState.ACTIVE && phase != AccountSessionState.REFRESH_REQUIRED) {
                    fail("illegal-account-session-transition")
                }
                // A missing or unreadable expiry counts as expired.
                val expired = expiresAt?.let(::parseInstant)?.let { it <= parseInstant(event.occurredAt)!! } ?: true
                return if (expired) {
                    state.copy(phase = AccountSessionState.RECOVERY_REQUIRED, transitionedAt = event.occurredAt, diagnosticCode = "account-session-expired")
                } else {
                    state.copy(phase = AccountSessionState.REFRESHING, transitionedAt = event.occurredAt, diagnosticCode = null)
                }
            }
            is RefreshSucceeded -> {
                if (phase != AccountSessionState.REFRESHING) fail("illegal-account-session-transition")
                val session = event.session
                AccountRecordValidator.validateSessionRecord(session)
                // A refresh may change the session id, but not the provider or the account.
                if (session.providerId != state.providerId || session.accountId != state.accountId) {
                    fail("account-session-subject-mismatch")
                }
                // An equal updatedAt passes, and a missing previous updatedAt skips the check.
                val previousCredentialAt = state.updatedAt?.let(::parseInstant)
                val nextCredentialAt = parseInstant(session.updatedAt)!!
                if (previousCredentialAt != null && nextCredentialAt < previousCredentialAt) {
                    fail("account-session-refresh-regression")
                }
                // The new record replaces the whole state and clears the diagnostic. A refreshed
                // credential that has already expired at occurredAt is rejected rather than moved
                // to recovery.
                val nextState = evaluateSession(session, event.occurredAt)
                if (nextState.phase == AccountSessionState.RECOVERY_REQUIRED) {
                    fail("expired-account-session-credential")
                }
                return nextState
            }
            is RefreshFailed -> {
                if (phase != AccountSessionState.REFRESHING) fail("illegal-account-session-transition")
                if (!event.diagnosticCode.matches(idPattern)) fail("invalid-account-session-diagnostic")
                // Expiry overrides the caller's code: past expiry the state records
                // account-session-expired, otherwise REFRESH_REQUIRED keeps event.diagnosticCode.
                val expired = expiresAt?.let(::parseInstant)?.let { it <= parseInstant(event.occurredAt)!! } ?: true
                val recovery = expired
                return state.copy(
                    phase = if (recovery) AccountSessionState.RECOVERY_REQUIRED
                        else AccountSessionState.REFRESH_REQUIRED,
                    transitionedAt = event.occurredAt,
                    diagnosticCode = if (recovery) "account-session-expired" else event.diagnosticCode,
                )
            }
            is ProviderAvailable -> {
                // Resuming from UNAVAILABLE needs the provider, account and session ids plus an
                // expiry strictly after the event time. Anything missing or expired falls through
                // to recovery.
                if (phase != AccountSessionState.UNAVAILABLE) fail("illegal-account-session-transition")
                val positiveNow = parseInstant(event.occurredAt)!!
                val retainedExpiry = expiresAt?.let(::parseInstant)
                if (state.providerId != null && state.accountId != null &&
                    state.sessionId != null && retainedExpiry != null && retainedExpiry > positiveNow
                ) {
                    // An unreadable refreshAfter counts as not due, so the state returns to
                    // ACTIVE.
                    val refreshDue = state.refreshAfter
                        ?.let(::parseInstant)
                        ?.let { it <= positiveNow } == true
                    return state.copy(
                        phase = if (refreshDue) {
                            AccountSessionState.REFRESH_REQUIRED
                        } else {
                            AccountSessionState.ACTIVE
                        },
                        transitionedAt = event.occurredAt,
                        diagnosticCode = null,
                    )
                }
                return state.copy(
                    phase = AccountSessionState.RECOVERY_REQUIRED,
                    transitionedAt = event.occurredAt,
                    diagnosticCode = "account-session-expired",
                )
            }
            is CredentialRevoked -> {
                // Revocation is accepted from any phase except SIGNED_OUT and wipes the session
                // fields, unlike the copy-based branches above.
                if (phase == AccountSessionState.SIGNED_OUT) fail("illegal-account-session-transition")
                if (!event.diagnosticCode.matches(idPattern)) fail("invalid-account-session-diagnostic")
                return withState(AccountSessionState.RECOVERY_REQUIRED, event.occurredAt, event.diagnosticCode)
            }
            is SignOut -> return withState(AccountSessionState.SIGNED_OUT, event.occurredAt, null)
        }
    }

    /**
     * Builds a state holding only a phase, a time and a diagnostic, with schema version 1 and
     * every session field null.
     */
    private fun withState(
        state: AccountSessionState,
        transitionedAt: String,
        diagnosticCode: String?,
    ): AccountSessionLifecycleState {
        if (parseInstant(transitionedAt) == null) fail("invalid-account-session-transition-time")
        return AccountSessionLifecycleState(
            schemaVersion = 1,
            phase = state,
            providerId = null,
            accountId = null,
            sessionId = null,
            refreshAfter = null,
            expiresAt = null,
            updatedAt = null,
            transitionedAt = transitionedAt,
            diagnosticCode = diagnosticCode,
        )
    }

    // Accepts only timestamps that format back to exactly the same text.
    private fun parseInstant(value: String): Instant? = runCatching { Instant.parse(value) }
        .getOrNull()
        ?.takeIf { CryptoCodec.formatInstant(it) == value }

    /**
     * Returns Nothing, so a call can end a branch or an if check without producing a value.
     */
    private fun fail(code: String): Nothing = throw InvalidAccountDataException(code)
}
