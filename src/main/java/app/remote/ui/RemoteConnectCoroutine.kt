package app.remote.ui

import android.util.Log
import com.obdavan.remote.controller.ControllerViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Each caseIndex selects a separate coroutine body, which [run] executes from the beginning:
 * 0 refreshes and starts remote control, 1 authorizes an account host and switches to it, 2 and
 * any other index submit the phone number or the verification code (both held in hostName).
 */
class RemoteConnectCoroutine(
    val viewModel: ControllerViewModel,
    val hostName: String,
    val caseIndex: Int,
) {
    suspend fun run() {
        when (caseIndex) {
            0 -> {
                // The refresh gets at most 5 s; startRemoteControl runs after it either way.
                withTimeoutOrNull(5000L) { DeviceRefreshCoroutine(viewModel).refreshHosts() }
                val block = ConnectionStep.REMOTE
                viewModel.startRemoteControl(hostName)
            }
            1 -> {
                val _uiState = viewModel.uiState
                // Only failures from the authorization step onwards are reported as connection errors
                var err = false
                try {
                    _uiState.value = _uiState.value.copy(
                        connectionTargetId = hostName,
                        connectionStatusText = "正在连接"
                    )
                    // err turns true only after the status text is shown. A failure before
                    // this point is rethrown rather than shown as an authorization error.
                    err = true
                    viewModel.authorizeAccountHost(hostName)
                    // This runs after authorization returns, before the state is cleared and the
                    // device is switched.
                    currentCoroutineContext().ensureActive()
                    _uiState.value = _uiState.value.copy(
                        connectionTargetId = null,
                        connectionStatusText = "正在连接"
                    )
                    // The diagnostic is reported before switchDevice, so it reflects the cleared
                    // connection target.
                    viewModel.reportDiagnostic(_uiState.value.diagnostic)
                    viewModel.switchDevice(hostName)
                }
                catch (exception: CancellationException) { throw exception }
                catch (exception2: Throwable) {
                    if (!err) throw exception2
                    val th = exception2
                    viewModel.let { v ->
                        Log.w("ArcController", "Account Host authorization failed", th)
                        v.handleAuthError(th)
                        // The state is read after handleAuthError, so the copy builds on whatever
                        // that call left in uiState.
                        val current = _uiState.value
                        val isSelectedHost = viewModel.selectedDeviceId == hostName
                        val failure = ConnectionErrors.fromThrowable(th)
                        // Only these exact messages get specific text. Any other message,
                        // including null, falls back to the generic text.
                        val statusText: String = when (th.message) {
                            "account-host-authorization-rejected" -> "暂时无法连接，请刷新设备后重试"
                            "account-host-authorization-timeout" -> "连接超时，请重试"
                            else -> "暂时无法连接，请确认电脑在线后重试"
                        }
                        _uiState.value = current.copy(
                            connectionTargetId = null,
                            connectionFailed = isSelectedHost,
                            connectionFailure = failure,
                            connectionStatusText = statusText
                        )
                        viewModel.reportDiagnostic(_uiState.value.diagnostic)
                    }
                }
            }
            // In this branch hostName is the value passed to submitPhoneNumber.
            2 -> viewModel.deviceLoginHandler.submitPhoneNumber(hostName)
            // In this branch hostName is the value passed to submitVerificationCode.
            else -> viewModel.deviceLoginHandler.submitVerificationCode(hostName)
        }
    }
}
