package app.storage

import android.content.Context
import app.account.AccountSessionLifecycleState
import app.account.AccountSessionState
import app.account.AccountSessionSecretRecord
import app.account.AccountSessionTransitions
import app.account.CredentialRevoked
import app.account.ProviderAvailable
import app.account.RefreshFailed
import app.account.RefreshStarted
import app.account.RefreshSucceeded
import app.account.SessionEvent
import app.account.SignOut
import app.accountidentity.SecureAccountSessionStore
import kotlinx.serialization.json.Json

/**
 * The account session's lifecycle state, kept in private preferences and moved only through
 * AccountSessionTransitions; the session secret itself goes to the encrypted session store.
 */
class AccountStore(context: Context, private val sessions: SecureAccountSessionStore) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun readSessionState(): AccountSessionLifecycleState? =
        preferences.getString(STATE_KEY, null)?.let { Json.decodeFromString(AccountSessionLifecycleState.serializer(), it) }

    fun clearUnavailable(occurredAt: String): AccountSessionLifecycleState = apply(ProviderAvailable(occurredAt))

    fun beginRefresh(occurredAt: String): AccountSessionLifecycleState = apply(RefreshStarted(occurredAt))

    /** Stores the refreshed session secret, then records the successful refresh. */
    suspend fun saveSession(session: AccountSessionSecretRecord, updatedAt: String): AccountSessionLifecycleState {
        sessions.saveSessionAsync(session)
        // A sign-in (no refresh under way) starts the lifecycle from the stored session.
        if (readSessionState()?.phase != AccountSessionState.REFRESHING) {
            val state = AccountSessionTransitions.evaluateSession(session, updatedAt)
            preferences.edit().putString(STATE_KEY, Json.encodeToString(AccountSessionLifecycleState.serializer(), state)).commit()
            return state
        }
        return apply(RefreshSucceeded(updatedAt, session))
    }

    fun recordRefreshFailure(reason: String, updatedAt: String): AccountSessionLifecycleState =
        apply(RefreshFailed(updatedAt, reason))

    fun recordSessionEnded(occurredAt: String, reason: String): AccountSessionLifecycleState =
        apply(CredentialRevoked(occurredAt, reason))

    /** Records the sign-out and removes the stored session secret and the account's directory checkpoint. */
    suspend fun markLoggedOut(occurredAt: String): AccountSessionLifecycleState {
        val state = apply(SignOut(occurredAt))
        sessions.clearAccountSession()
        sessions.clearCheckpoint()
        return state
    }

    private fun apply(event: SessionEvent): AccountSessionLifecycleState {
        val current = readSessionState() ?: throw IllegalStateException("account-session-not-bootstrapped")
        val next = AccountSessionTransitions.applyEvent(current, event)
        if (!preferences.edit().putString(STATE_KEY, Json.encodeToString(AccountSessionLifecycleState.serializer(), next)).commit()) {
            throw IllegalStateException("Unable to store ARC account session state")
        }
        return next
    }

    private companion object {
        const val PREFERENCES_NAME = "arc-account-session-state-v1"
        const val STATE_KEY = "account-session-lifecycle"
    }
}
