package app.login

import account.ApiErrorException
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginControllerTest {
    private val responses = mutableListOf<LoginAction>()
    private val api = object : LoginApi {
        override suspend fun lookUp(loginId: String): LoginState = throw IOException("offline")
        override suspend fun respond(loginId: String, action: LoginAction): LoginState {
            responses += action
            return Loading
        }
    }
    private val controller = LoginController(CoroutineScope(Dispatchers.Unconfined), api, null, {}, {}, object : CheckProgramDeliveryContinuation {})

    private fun confirming(enabledAt: Long, extraConfirmation: Boolean) = Confirming(
        QrLoginScan(
            "qrl_" + "a".repeat(43), Instant.EPOCH,
            QrLoginDesktop("windows", "PC", "1.0", null, null, Instant.EPOCH, false, extraConfirmation),
        ),
        null, enabledAt, false, false,
    )

    @Test
    fun confirmWaitsForTheEnableTimeAndFirstRaisesTheAcknowledgement() {
        controller.state.value = confirming(Long.MAX_VALUE, false)
        controller.onAction(LoginAction.CONFIRM)
        assertTrue(responses.isEmpty())
        controller.state.value = confirming(0, true)
        controller.onAction(LoginAction.CONFIRM)
        assertTrue((controller.state.value as Confirming).showAcknowledgement)
        assertTrue(responses.isEmpty())
        controller.onAction(LoginAction.DENY)
        assertEquals(listOf(LoginAction.DENY), responses)
    }

    @Test
    fun onlyNetworkFailuresOfferARetry() {
        controller.lookUp("qrl_x", isTv = false)
        assertEquals(Failed(LoginError.NETWORK, true), controller.state.value)
        controller.onRequestFailed(ApiErrorException("not-found"), isTv = true)
        assertEquals(Failed(LoginError.TV_UNAVAILABLE, false), controller.state.value)
        assertNull(controller.pendingAction)
    }

    @Test
    fun errorCodesMapInTheirOrder() {
        val cases = mapOf(
            "qr-login-not-found" to LoginError.EXPIRED,
            "not-found" to LoginError.UNAVAILABLE,
            "oidc-account-auth-stale" to LoginError.SIGN_IN_REQUIRED,
            "tv-pairing-rate-limited" to LoginError.RATE_LIMITED,
            "account-operation-http-503" to LoginError.NETWORK,
            "account-operation-http-404" to LoginError.FAILED,
        )
        for ((code, kind) in cases) assertEquals(code, kind, LoginError.fromCode(code))
        assertEquals(LoginError.NETWORK, LoginError.fromCode(null))
    }

    @Test
    fun bindingFailuresNameExpiryAndHostLimits() {
        controller.onBindingFailed(IllegalArgumentException("host-binding-offer-expired"))
        assertEquals(LoginError.BINDING_EXPIRED, (controller.state.value as Failed).kind)
        controller.onBindingFailed(ApiErrorException("account-host-limit-reached", 8))
        val failed = controller.state.value as Failed
        assertEquals(LoginError.HOST_LIMIT, failed.kind)
        assertEquals(listOf<Any?>(8), (failed.message as app.remote.ui.ResourceString).arguments)
    }
}
