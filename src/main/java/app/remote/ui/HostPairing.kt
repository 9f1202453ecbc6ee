package app.remote.ui

import account.ApiErrorException
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import app.account.HostBindingOffer
import app.login.BindingWaiting
import app.login.CameraPermissionScreen
import app.login.CheckProgramDeliveryContinuation
import app.login.CodeEntry
import app.login.LoginAction
import app.login.LoginApi
import app.login.LoginController
import app.login.LoginState
import app.login.PermissionState
import app.login.SessionKeys
import app.ui.ThemeColors
import com.obdavan.remote.controller.ControllerViewModel

/**
 * Pairing a PC by the nine-digit code it shows (host binding over the account service), for the binding screen's
 * LoginController: the code opens that host's offer; once the user approves it, the signed-in account redeems it and
 * the host approves, the account's directory has to carry the host with the offer's key, and the host is stored as
 * paired (PairedHostRepository), so that it can be connected.
 */
internal class HostPairingKeys(private val viewModel: ControllerViewModel) : LoginApi, SessionKeys, CheckProgramDeliveryContinuation {
    private fun service() = viewModel.accountService ?: throw ApiErrorException("account-service-unavailable", null)

    /** A nine-digit code (LoginController.loginIdPattern) looked up opens its offer, as a typed one does. */
    override suspend fun lookUp(loginId: String): LoginState = approveLogin(loginId, loginId)

    /** This screen confirms no QR login. */
    override suspend fun respond(loginId: String, action: LoginAction): LoginState = CodeEntry(false)

    /** A code that is malformed or that the service does not know marks the entry invalid. */
    override suspend fun approveLogin(loginId: String, code: String): LoginState = try {
        BindingWaiting(service().resolveHostBindingCode(code), false)
    } catch (e: ApiErrorException) {
        // Guess: the service's code for a code it does not know.
        if (e.code == "invalid-host-binding-code" || e.code == "host-binding-code-invalid") CodeEntry(true) else throw e
    }

    override suspend fun bindHost(offer: HostBindingOffer) = viewModel.pairAccountDevice(offer, true)
}

/**
 * Pairing a PC by code, opened from the PC's page while it is not paired: the binding screen (CameraPermissionScreen)
 * from its code entry; the offer's host is shown to approve or deny (deny, like a new try, goes back to the entry);
 * done or back closes it ([onClose]).
 */
@Composable
internal fun HostPairingPage(viewModel: ControllerViewModel, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val controller = remember {
        val keys = HostPairingKeys(viewModel)
        LoginController(scope, keys, keys, {}, { Log.w("ArcController", "host pairing failed", it) }, keys)
            .also { it.state.value = CodeEntry(false) }
    }
    val state by controller.stateFlow.collectAsState()
    val entry = { controller.state.value = CodeEntry(false) }
    BackHandler(onBack = onClose)
    CameraPermissionScreen(
        state = state, permission = PermissionState.GRANTED, busy = controller.job?.isActive == true,
        nowMillis = System.currentTimeMillis(), onClose = onClose, onRequestPermission = {}, onOpenSettings = {},
        onConfirm = {}, onDeny = {}, onAcknowledge = {}, onRescan = entry,
        modifier = Modifier.background(ThemeColors.background),
        onBind = { (controller.state.value as? BindingWaiting)?.offer?.let(controller::bind) },
        onDenyBinding = entry, onDone = onClose, onRetry = { controller.pendingAction?.invoke() ?: entry() },
        onSubmitCode = { code -> controller.submitCode(code, code) }, onSecondary = null, preview = {},
    )
}
