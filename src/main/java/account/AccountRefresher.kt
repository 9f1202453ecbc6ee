package account

/** The account whose status is refreshed (RemoteCoroutine kind 7). */
data class Account(val id: String)

/** What an account status refresh found. */
enum class AccountState { SIGNED_IN, SIGNED_OUT, UNAVAILABLE, UNKNOWN }

/** An account's status; [failed] is set when the fetch failed and the state is not known. */
data class AccountStatus(val state: AccountState, val failed: Boolean = false)

/** Whether the status is fetched for the account record (0) or by its id alone (1). */
enum class RefreshMode { ACCOUNT, BY_ID }

/** One refresh request; a newer one supersedes it. */
class RefreshRequest

/** No one is signed in, so no token can be had. */
class SignedOutException : IllegalStateException("signed-out")

/** The status lookups of the account service. */
interface AccountStatusApi {
    suspend fun fetchStatus(account: Account, token: String): AccountStatus

    suspend fun fetchStatusById(id: String, token: String): AccountStatus
}

/** The token source and the status lookups a refresh uses. */
class AccountBackend(val tokenProvider: suspend () -> Any?, val api: AccountStatusApi)

/**
 * Holds the refresh under way and publishes what each refresh found to [onStatus]; a request that a newer one
 * superseded publishes nothing.
 */
class AccountRefresher(private val onStatus: (RefreshMode, AccountStatus) -> Unit) {
    @Volatile
    private var current: RefreshRequest? = null

    fun start(): RefreshRequest = RefreshRequest().also { current = it }

    fun isCurrent(request: RefreshRequest): Boolean = current === request

    fun cancel() {
        current = null
    }

    fun publish(request: RefreshRequest, mode: RefreshMode, status: AccountStatus) {
        if (current === request) {
            current = null
            onStatus(mode, status)
        }
    }
}
