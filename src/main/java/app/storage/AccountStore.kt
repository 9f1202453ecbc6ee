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
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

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
    fun saveSession(session: AccountSessionSecretRecord, updatedAt: String): AccountSessionLifecycleState {
        val json = buildJsonObject {
            put("schemaVersion", session.schemaVersion)
            put("providerId", session.providerId)
            put("accountId", session.accountId)
            put("sessionId", session.sessionId)
            put("refreshCredential", session.refreshCredential)
            put("issuedAt", session.issuedAt)
            put("refreshAfter", session.refreshAfter?.let { JsonPrimitive(it) } ?: JsonNull)
            put("expiresAt", session.expiresAt)
            put("updatedAt", session.updatedAt)
        }
        sessions.encryptAndStore(SecureAccountSessionStore.SESSION_KEY, json.toString().toByteArray(Charsets.UTF_8))
        if (sessions.loadSession() != session) throw IllegalStateException("Account session persistence verification failed")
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

    /** Records the sign-out and removes the stored session secret. */
    fun markLoggedOut(occurredAt: String): AccountSessionLifecycleState {
        val state = apply(SignOut(occurredAt))
        if (!sessions.preferences.edit().remove(SecureAccountSessionStore.SESSION_KEY).commit()) {
            throw IllegalStateException("Unable to clear ARC account session")
        }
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
