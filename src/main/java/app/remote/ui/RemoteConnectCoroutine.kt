@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.remote.ui

import android.util.Log
import com.obdavan.remote.controller.ControllerViewModel
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/**
 * Each caseIndex selects a separate coroutine body; label tracks where that body resumes after
 * suspending.
 */
class RemoteConnectCoroutine(
    val viewModel: ControllerViewModel,
    val hostName: String,
    completion: Continuation<Any?>?,
    val caseIndex: Int
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    var label = 0

    /**
     * The copy keeps the same viewModel, hostName and caseIndex but starts at label 0, so every
     * launch runs its branch from the beginning.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val host = this.hostName
        val continuation = completion as Continuation<Any?>
        return when (caseIndex) {
            0 -> RemoteConnectCoroutine(viewModel, host, continuation, 0)
            1 -> RemoteConnectCoroutine(viewModel, host, continuation, 1)
            2 -> RemoteConnectCoroutine(viewModel, host, continuation, 2)
            else -> RemoteConnectCoroutine(viewModel, host, continuation, 3)
        }
    }

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        return when (caseIndex) {
            // Every call builds a fresh instance through create, so the state of one run never
            // leaks into another.
            0 -> (create(scope, continuation) as RemoteConnectCoroutine).invokeSuspend(Result.success(Unit))
            1 -> (create(scope, continuation) as RemoteConnectCoroutine).invokeSuspend(Result.success(Unit))
            2 -> (create(scope, continuation) as RemoteConnectCoroutine).invokeSuspend(Result.success(Unit))
            else -> (create(scope, continuation) as RemoteConnectCoroutine).invokeSuspend(Result.success(Unit))
        }
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val viewModel = this.viewModel
        val hostName = this.hostName
        when (caseIndex) {
            0 -> {
                val coroutineSingletons = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        result.throwOnFailure()
                        val refresh = DeviceRefreshCoroutine(viewModel, null, 10)
                        // label is set before the call, so a resume enters branch 1 and continues
                        // to startRemoteControl.
                        label = 1
                        if (p5.x.G(5000L, refresh, this) == coroutineSingletons) return coroutineSingletons
                    }
                    1 -> result.throwOnFailure()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                val block = ConnectionStep.REMOTE
                viewModel.startRemoteControl(hostName)
                return Unit
            }
            1 -> {
                val _uiState = viewModel.uiState
                val coroutineSingletons = COROUTINE_SUSPENDED
                // Only failures from the authorization step onwards are reported as connection errors
                var err = false
                try {
                    when (label) {
                        0 -> {
                            result.throwOnFailure()
                            _uiState.value = _uiState.value.copy(
                                connectionTargetId = hostName,
                                connectionStatusText = "正在连接"
                            )
                            // err turns true only after the status text is shown. A failure before
                            // this point is rethrown rather than shown as an authorization error.
                            err = true
                            label = 1
                            if (viewModel.authorizeAccountHost(hostName, this) == coroutineSingletons) {
                                return coroutineSingletons
                            }
                        }
                        1 -> {
                            err = true
                            result.throwOnFailure()
                        }
                        else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    // This runs after authorization returns, before the state is cleared and the
                    // device is switched.
                    p5.x.k(this.context)
                    _uiState.value = _uiState.value.copy(
                        connectionTargetId = null,
                        connectionStatusText = "正在连接"
                    )
                    // The diagnostic is reported before switchDevice, so it reflects the cleared
                    // connection target.
                    viewModel.reportDiagnostic(_uiState.value.diagnostic)
                    viewModel.switchDevice(hostName)
                    return Unit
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
                        val isSelectedHost = _uiState.value.selectedHostId == hostName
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
                            isSelectedHostFailed = isSelectedHost,
                            connectionFailure = failure,
                            connectionStatusText = statusText
                        )
                        viewModel.reportDiagnostic(_uiState.value.diagnostic)
                    }
                    return Unit
                }
            }
            2 -> {
                val coroutineSingletons = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        result.throwOnFailure()
                        val companion = ControllerViewModel.Companion
                        val loginHandler = viewModel.deviceLoginHandler
                        label = 1
                        // In this branch hostName is the value passed to submitPhoneNumber.
                        if (loginHandler.submitPhoneNumber(hostName, this) == coroutineSingletons) {
                            return coroutineSingletons
                        }
                    }
                    1 -> result.throwOnFailure()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            else -> {
                val coroutineSingletons = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        result.throwOnFailure()
                        val companion = ControllerViewModel.Companion
                        val loginHandler = viewModel.deviceLoginHandler
                        label = 1
                        // In this branch hostName is the value passed to submitVerificationCode.
                        if (loginHandler.submitVerificationCode(hostName, this) == coroutineSingletons) {
                            return coroutineSingletons
                        }
                    }
                    1 -> result.throwOnFailure()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
        }
    }
}
