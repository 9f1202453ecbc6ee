package account

import app.account.AccountSessionState
import app.account.CryptoCodec
import app.accountidentity.SecureAccountSessionStore
import app.storage.AccountStore
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.withLock

class SessionManager(
    private val api: AccountStore,
    private val http: SecureAccountSessionStore,
    private val accountService: AccountService?,
    private val errorReporter: suspend (code: String) -> Unit
) {
    private val clock: () -> Instant = NowInstantFunction
    private val timeoutMillis = 3000L
    /**
     * Serialises every refresh, load, check, logout and lock; getValidSession reads the cache once
     * before taking it, so the fast path never waits on a refresh in progress.
     */
    private val mutex = Mutex()
    @Volatile
    private var cachedSession: OidcTokenSet? = null
    @Volatile
    private var sessionLocked: Boolean = false
    @Volatile
    private var credential: LoginState? = null

    /**
     * Double-checked path: after waiting for the mutex, the cache is read again because the caller
     * that held it may already have refreshed, and only a second miss calls refreshSession.
     */
    suspend fun getValidSession(): OidcTokenSet {
        val cached = getCachedSession()
        if (cached != null) return cached
        mutex.withLock {
            val refreshed = getCachedSession()
            if (refreshed != null) return refreshed
            return refreshSession()
        }
    }

    /**
     * Returns null when nothing is stored or the stored provider has no challenge; otherwise
     * returns the cached tokens unless they carry the given accessToken, and refreshes in that
     * case or when nothing is cached.
     */
    suspend fun loadSession(accessToken: String): OidcTokenSet? = mutex.withLock {
        val stored = http.readSessionAsync()
            ?.takeIf { LoginState.fromValue(it.providerId).challenge != null }
        if (stored == null) {
            null
        } else {
            cachedSession?.takeIf { it.accessToken != accessToken } ?: refreshSession()
        }
    }

    /**
     * The cache and credential are cleared before anything is recorded, so a failed write cannot
     * leave them served. Only cancellation from the write is rethrown; errorReporter runs after
     * any other failure too.
     */
    suspend fun reportFailure(code: String, reason: String) {
        cachedSession = null
        credential = null
        val error = runCatching {
            api.recordSessionEnded(CryptoCodec.formatInstant(clock()), reason)
        }.exceptionOrNull()
        if (error is CancellationException) throw error

        errorReporter(code)
    }

    suspend fun checkSession(code: String) {
        mutex.withLock {
            // Either a stored or a cached session is enough to report the refusal, and the mutex
            // keeps the check from overlapping a refresh.
            if (http.readSessionAsync() != null || cachedSession != null) {
                reportFailure(
                    code = code,
                    reason = "codow-session-refused"
                )
            }
        }
    }

    internal fun getCachedSession(): OidcTokenSet? {
        // Once lockSession sets sessionLocked, every later read or refresh here throws until
        // cacheSession caches new tokens.
        if (sessionLocked) throw ApiErrorException("account-session-required")

        val cached = cachedSession ?: return null
        // Cached tokens are served only while their expiry is more than 30 seconds away: with
        // expiry 12:00:40 they are returned at 12:00:05 (limit 12:00:35), but at 12:00:10 the
        // limit equals the expiry and null forces a refresh.
        return if (Instant.parse(cached.accessTokenExpiresAt)
                .isAfter(
                    clock().plusSeconds(30)
                )
        ) cached else null
    }

    /**
     * In the shown callers this runs with the mutex held. The stored session must exist, the state
     * must be bootstrapped, and beginRefresh must report REFRESHING before the service is called.
     */
    internal suspend fun refreshSession(): OidcTokenSet {
        if (sessionLocked) throw ApiErrorException("account-session-required")
        val now = clock()
        val stored = http.readSessionAsync() ?: throw ApiErrorException("account-session-required")
        val state = api.readSessionState() ?: throw ApiErrorException("account-session-not-bootstrapped")

        if (state.phase == AccountSessionState.UNAVAILABLE) {
            api.clearUnavailable(CryptoCodec.formatInstant(now))
        }

        val login = LoginState.fromValue(stored.providerId)
            .also { credential = it }
        val challenge = login.challenge

        if (challenge == null) {
            reportFailure(
                code = "authing-credential-retired",
                reason = "authing-credential-retired"
            )
            throw ApiErrorException("account-session-ended")
        }

        val accountService = accountService
            ?: throw ApiErrorException("account-service-unavailable")

        val updated = api.beginRefresh(CryptoCodec.formatInstant(now))
        if (updated.phase != AccountSessionState.REFRESHING) throw ApiErrorException("account-session-required")

        return when (
            val result = accountService.refreshSession(
                challenge = challenge,
                refreshCredential = stored.refreshCredential
            )
        ) {
            is Refreshed -> result.tokens.also { tokens ->
                // Stored expiry is kept at least a minute past the point where the new tokens need refreshing.
                val refreshSafeUntil = maxOf(
                    Instant.parse(tokens.issuedAt).plusSeconds(31),
                    Instant.parse(tokens.accessTokenExpiresAt).minusSeconds(59)
                )
                    .plusSeconds(60)
                    .let(CryptoCodec::formatInstant)
                // maxOf keeps the greater of the stored expiry and refreshSafeUntil, e.g. issuedAt
                // 10:00:00 with access expiry 11:00:00 gives max(10:00:31, 10:59:01) plus 60 s,
                // which is 11:00:01.
                val accountSession = SessionFactory.buildSession(
                    tokens = tokens,
                    accountId = stored.accountId,
                    source = login,
                    sessionId = stored.sessionId,
                    expiresAt = maxOf(
                        stored.expiresAt,
                        refreshSafeUntil
                    )
                )

                try {
                    api.saveSession(
                        session = accountSession,
                        updatedAt = CryptoCodec.formatInstant(clock())
                    )
                } catch (e: Throwable) {
                    // Recording the failure is best effort and swallows even cancellation, so the
                    // save error itself is what propagates.
                    runCatching {
                        api.recordRefreshFailure(
                            reason = "codow-session-persist-failed",
                            updatedAt = CryptoCodec.formatInstant(clock())
                        )
                    }
                    throw e
                }

                // The cache is set only after the save succeeds, so a failed save leaves the next
                // call to refresh again.
                cachedSession = tokens
            }

            is Ended -> {
                reportFailure(
                    code = result.code,
                    reason = "codow-session-ended"
                )

                throw ApiErrorException("account-session-ended")
            }

            DeferredEvent -> {
                // Only cancellation from recording is rethrown; otherwise the caller sees
                // account-service-unavailable and the cache stays empty.
                val error = runCatching {
                    api.recordRefreshFailure(
                        reason = "codow-session-refresh-deferred",
                        updatedAt = CryptoCodec.formatInstant(clock())
                    )
                }.exceptionOrNull()
                if (error is CancellationException) throw error

                throw ApiErrorException("account-service-unavailable")
            }
        }
    }

    suspend fun logOut(): Boolean =
        mutex.withLock {
            // Returns false and changes nothing when no session is stored or its provider has a
            // challenge.
            val stored = http.readSessionAsync() ?: return false
            if (LoginState.fromValue(stored.providerId).challenge != null) return false
            cachedSession = null
            credential = null
            api.markLoggedOut(CryptoCodec.formatInstant(clock()))
            return true
        }

    suspend fun lockSession(): Unit = mutex.withLock {
        // A failed read counts as no stored session, apart from cancellation, which is rethrown.
        val stored = runCatching { http.readSessionAsync() }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull() ?: return
        val challenge = LoginState.fromValue(stored.providerId).challenge ?: return
        val service = accountService ?: return
        // The lock is set before the remote logout, so a getValidSession fast path running
        // meanwhile throws instead of serving tokens; the logout is abandoned after timeoutMillis
        // and its result is ignored.
        sessionLocked = true
        cachedSession = null

        withTimeoutOrNull(timeoutMillis) {
            service.logOut(challenge, stored.refreshCredential)
        }
    }

    /** Serves [tokens] as the current session (a sign-in's before it is stored); null drops the cached session. */
    fun cacheSession(tokens: OidcTokenSet?) {
        // Only non-null tokens lift the lock; caching null keeps a locked session locked.
        if (tokens != null) sessionLocked = false
        cachedSession = tokens
    }

    fun setCredential(value: LoginState?) {
        credential = value
    }
}
