package app.login

import account.AccountServiceClient
import account.ApiErrorException
import app.account.HostBindingOffer
import java.util.concurrent.ConcurrentHashMap

/**
 * The login screen's requests over the account service ([service]; null while it is not configured): a desktop QR
 * login (a qrl_ id) or a TV pairing (a tvp_ id) is looked up and answered, and a typed nine-digit binding code opens
 * that host's binding offer. It is also the account source LoginController is handed.
 */
class AccountLoginApi(
    private val service: () -> AccountServiceClient?,
    private val accountId: () -> String,
) : LoginApi, SessionKeys, CheckProgramDeliveryContinuation {
    // The scans looked up, by login: the answer acknowledges the network warning only where the scan asked for it.
    private val scans = ConcurrentHashMap<Login, QrLoginScan>()

    private fun client(): AccountServiceClient = service() ?: throw ApiErrorException("account-service-unavailable", null)

    override suspend fun lookUp(loginId: String): LoginState {
        val scan = if (TVP_TOKEN_PATTERN.matches(loginId)) client().scanTvPairing(loginId) else client().scanQrLogin(loginId)
        scans[Login(loginId)] = scan
        return Confirming(scan, null, ClockMillis() + CONFIRM_DELAY_MILLIS, false, false)
    }

    override suspend fun respond(loginId: String, action: LoginAction): LoginState {
        val scan = requireNotNull(scans[Login(loginId)]) { "invalid-qr-login-request" }
        // LoginController sends a confirmation that needs the acknowledgement only once the user gave it.
        val acknowledged = scan.desktop.extraConfirmationRequired
        if (TVP_TOKEN_PATTERN.matches(loginId)) {
            client().decideTvPairing(loginId, action, acknowledged)
        } else {
            client().decideQrLogin(loginId, action, acknowledged)
        }
        scans.remove(Login(loginId))
        return Approved(scan, action)
    }

    override suspend fun bindHost(offer: HostBindingOffer) {
        client().redeemHostBinding(offer, accountId()) {}
    }

    override suspend fun approveLogin(loginId: String, code: String): LoginState =
        BindingWaiting(client().resolveHostBindingCode(code), false)

    companion object {
        /** Guess: the confirm button stays locked this long after a scan, so a hurried tap cannot approve. */
        const val CONFIRM_DELAY_MILLIS = 2_000L
    }
}
