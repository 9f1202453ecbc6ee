@file:JvmName("CameraPermissionScreenKt")
@file:JvmMultifileClass

package app.login

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.remote.ui.RemoteDrawerContent

/*
 * The parts of CameraPermissionScreenKt that lay out the camera scan (over RemoteDrawerContent's
 * scan overlay, variant 1); the smaller composables stand in CameraPermissionScreenKt.kt.
 */

/**
 * The camera scan: preview fills the screen under the scan frame, the status line (status),
 * the primary button (onPrimary), the optional secondary one (onSecondary) and, while busy, a
 * progress overlay; loading shows the pending status.
 */
@Composable
fun ActionCard(
    status: LoginStatus?,
    busy: Boolean,
    loading: Boolean,
    onPrimary: () -> Unit,
    preview: @Composable (Modifier) -> Unit,
    onSecondary: (() -> Unit)?,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        RemoteDrawerContent(preview, onPrimary, busy, loading, status, onSecondary).Content(this)
    }
}

/**
 * The QR-login screen: camera permission first, then by state the scan, the lookup spinner, the
 * scanned login's confirmation, a code entry, a host binding offer or the outcome. nowMillis is
 * compared against Confirming.enabledAt.
 */
@Composable
fun CameraPermissionScreen(
    state: Host,
    permission: PermissionState,
    busy: Boolean,
    nowMillis: Long,
    onClose: () -> Unit,
    onRequestPermission: () -> Unit,
    onOpenSettings: () -> Unit,
    onConfirm: () -> Unit,
    onDeny: () -> Unit,
    onAcknowledge: () -> Unit,
    onRescan: () -> Unit,
    modifier: Modifier,
    onBind: () -> Unit,
    onDenyBinding: () -> Unit,
    onDone: () -> Unit,
    onRetry: () -> Unit,
    onSubmitCode: (String) -> Unit,
    onSecondary: (() -> Unit)?,
    preview: @Composable (Modifier) -> Unit,
) {
    Column(modifier.fillMaxSize()) {
        ScreenContainer(onClose)
        Box(Modifier.weight(1f)) {
            when {
                permission != PermissionState.GRANTED ->
                    PermissionCard(permission, onRequestPermission, onOpenSettings, onClose)
                state is Confirming ->
                    RelativeTimeInfo(state, nowMillis, onConfirm, onDeny, onAcknowledge, onClose, onRescan)
                state is Failed ->
                    OutcomeContent(failedOutcome(state), onDone, if (state.retry) onRetry else onRescan, onClose)
                state is Approved -> OutcomeContent(approvedOutcome(state), onDone, onRescan, onClose)
                state is Binding && state.bound ->
                    OutcomeContent(Result(PlatformStrings.success, PlatformStrings.hostBound, ApprovedState.SUCCESS, false), onDone, onRescan, onClose)
                state is Loading || state is Submitting || state is Binding ->
                    Column(Modifier.fillMaxSize()) { CenteredColumn { CenteredPageContent() } }
                state is CodeEntry -> CodeEntryContent(state.invalid, onSubmitCode)
                state is BindingWaiting && state.offer != null ->
                    CheckableRow(state.offer, state.pending, onBind, onDenyBinding)
                else -> ActionCard(null, busy, state is BindingWaiting && state.pending, onClose, preview, onSecondary)
            }
        }
    }
}

/** The outcome of a decision the service took: a confirmed login succeeded, a denied one may be scanned again. */
private fun approvedOutcome(approved: Approved): Result =
    if (approved.action == LoginAction.CONFIRM) {
        Result(PlatformStrings.success, LoginStrings.approvedBody, ApprovedState.SUCCESS, false)
    } else {
        Result(LoginStrings.deniedTitle, LoginStrings.deniedBody, ApprovedState.NOTICE, true)
    }

/** The outcome a failed request shows: expiry and binding refusals get their own text. */
private fun failedOutcome(failed: Failed): Result {
    val expired = failed.kind == LoginError.EXPIRED || failed.kind == LoginError.BINDING_EXPIRED
    val body = failed.message ?: when (failed.kind) {
        LoginError.EXPIRED, LoginError.BINDING_EXPIRED -> PlatformStrings.qrInvalid
        LoginError.BINDING_REJECTED -> PlatformStrings.hostBindDenied
        LoginError.RATE_LIMITED -> PlatformStrings.hostBindRetryExhausted
        else -> PlatformStrings.failedBody
    }
    return Result(if (expired) PlatformStrings.expired else PlatformStrings.failed, body, ApprovedState.ERROR, true)
}
