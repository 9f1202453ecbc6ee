/*
 * Holds the suspend tasks a ControllerViewModel launches in the background, and every one of them
 * reads or writes state kept on that view model: the uiState flow, job handles, the isConnecting,
 * isPaused and isForeground flags, and the hostLastSeen map. The loops poll at fixed intervals:
 * 100 ms for the connection waits, 30 s for heartbeat and binding checks, and 1 s for pruning
 * hosts. disconnectRemote and refreshDevice write their outcome into uiState on success and on
 * failure. When cancelled, they update the state first and then rethrow so the cancellation still
 * propagates.
 */
package app.remote.ui

import android.app.Application
import android.os.SystemClock
import android.util.Log
import app.account.AccountErrorCodes
import account.ApiErrorException as ApiException
import remote.session.RemoteMediaState as HostMediaState
import com.obdavan.remote.controller.ControllerViewModel
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withTimeout

/**
 * ControllerViewModel 的后台协程任务：设备刷新、断开远程会话、心跳与 Host 扫描等。
 */
class DeviceRefreshCoroutine(
    private val viewModel: ControllerViewModel,
) {
    suspend fun bootstrap() {
        viewModel.bootstrap()
    }

    suspend fun observeNetwork() {
        // channelFlow hands networkMonitor a producer scope to emit into, and distinctUntilChanged
        // drops consecutive equal states, so the collector only runs when the network state
        // actually changes.
        channelFlow { viewModel.networkMonitor.observe(this) }
            .distinctUntilChanged()
            .collect(NetworkStateCollector(viewModel))
    }

    /**
     * The Nothing return type means this call never returns normally and only ends by an exception
     * such as cancellation.
     */
    suspend fun collectHostEvents(): Nothing {
        viewModel.hostSession.events.collect(HostEventCollector(viewModel))
    }

    /** 没有后台任务时返回 null。 */
    suspend fun awaitBackgroundJob(): Unit? = viewModel.backgroundJob?.join()

    suspend fun registerPresence() {
        viewModel.presenceReporter().register()
    }

    suspend fun disconnectRemote() {
        val stateFlow = viewModel.uiState
        try {
            // Heartbeat and discovery jobs are cancelled and their handles cleared before the
            // connection is closed, so later null checks on these handles see no running job.
            viewModel.heartbeatJob?.cancel()
            viewModel.heartbeatJob = null
            viewModel.discoveryJob?.cancel()
            viewModel.discoveryJob = null
            viewModel.stopMediaPlayback()
            viewModel.retryBackoff.reset()
            viewModel.closeRemoteConnection()
            viewModel.clearPairing()
            viewModel.hostSession.disconnect()
            viewModel.resetSession()
            // A single copy writes the whole disconnected state, so observers never see a
            // half-reset mix of old and new session fields.
            stateFlow.value = stateFlow.value.copy(
                hostLabel = viewModel.defaultHostLabel(false),
                devices = emptyList(),
                disconnecting = false,
                remoteSourceMode = "window",
                selectedStreams = emptySet(),
                sessionId = "",
                sessionToken = "",
                connectionStatusText = "已断开",
                hostAddress = "",
                remoteSources = emptyList(),
                mediaState = HostMediaState(),
                connectionFailureDetail = LiteralText("已断开远程会话，Host媒体槽位已释放"),
            )
            viewModel.publishStatus(stateFlow.value.connectionStatusText)
        } catch (e: CancellationException) {
            stateFlow.value = stateFlow.value.copy(disconnecting = false)
            throw e
        } catch (e: Throwable) {
            Log.w("ArcController", "Remote disconnect did not complete", e)
            stateFlow.value = stateFlow.value.copy(
                disconnecting = false,
                connectionFailureDetail = LiteralText("远程会话尚未完全释放"),
            )
        }
    }

    suspend fun runHeartbeatLoop() {
        // The account mode is rechecked only once every 30 s, so the loop can run up to 30 s after
        // sign-out; a heartbeat is sent only while in the foreground with a local device id.
        while (viewModel.uiState.value.accountMode == "signed-in") {
            if (viewModel.isForeground && viewModel.uiState.value.localAccountDeviceId != null) {
                viewModel.presenceReporter().heartbeat()
            }
            delay(30_000L)
        }
    }

    suspend fun awaitConnectionIdle() {
        // Returns at once when no connection is in progress; otherwise it polls every 100 ms.
        while (viewModel.isConnecting) {
            delay(100L)
        }
    }

    suspend fun awaitPendingConnection() {
        // Waits until all three conditions clear; a null connectJob4 counts as inactive, because
        // null == true is false.
        while (viewModel.isConnecting ||
            viewModel.uiState.value.connectionTargetId != null ||
            viewModel.connectJob4?.isActive == true
        ) {
            delay(100L)
        }
    }

    suspend fun sendHeartbeat() {
        viewModel.presenceReporter().heartbeat()
    }

    suspend fun refreshHosts() = viewModel.hostSession.refreshHosts(true)

    suspend fun reconnectHost() = viewModel.hostSession.execute { session -> session.reconnect() }

    /** 没有 API 客户端时返回 null。 */
    suspend fun cancelLoginVerification(): Unit? {
        // Without an account service nothing is sent and null is returned; otherwise a DELETE with
        // no body is sent and Unit is returned.
        val client = viewModel.accountService ?: return null
        client.sendRequest("/v1/account/login-devices/verification", "DELETE", null)
        return Unit
    }

    suspend fun refreshAccountState() {
        val stateFlow = viewModel.uiState
        if (stateFlow.value.accountMode == "signed-in") {
            viewModel.refreshAccountAndDevice()
        }
        // This check reads the state after the refresh, so it sees any device id or auto-connect
        // change that refreshAccountAndDevice made.
        if (stateFlow.value.autoConnectEnabled && stateFlow.value.localAccountDeviceId != null) {
            viewModel.autoConnect()
        }
    }

    suspend fun refreshDevice() {
        try {
            // TimeoutCancellationException is a subclass of CancellationException, so its catch
            // must stay ahead of the general cancellation catch or timeouts would be reported as
            // cancelled.
            withTimeout(15_000L) {
                refreshAccountState()
            }
            // The refresh status is written only while isPaused is set, but the status message and
            // the connectionEpoch stamp are written on every success.
            if (viewModel.isPaused) {
                viewModel.uiState.value = viewModel.uiState.value.copy(
                    deviceRefreshStatus = DeviceRefreshState.SUCCEEDED,
                )
            }
            viewModel.publishStatus("设备已更新")
            viewModel.connectionEpoch = SystemClock.elapsedRealtime()
        } catch (e: TimeoutCancellationException) {
            Log.w("ArcController", "Device refresh timed out", e)
            if (viewModel.isPaused) {
                viewModel.uiState.value = viewModel.uiState.value.copy(
                    deviceRefreshStatus = DeviceRefreshState.FAILED,
                    connectionFailureDetail = LiteralText("设备更新超时，请重试"),
                )
            }
        } catch (e: CancellationException) {
            if (viewModel.isPaused) {
                viewModel.uiState.value = viewModel.uiState.value.copy(
                    deviceRefreshStatus = DeviceRefreshState.CANCELLED,
                    connectionFailureDetail = LiteralText("已停止更新设备"),
                )
            }
            throw e
        } catch (e: Throwable) {
            // A removed account device is reported first, whether or not an account notice is
            // built below.
            if (ControllerViewModel.isAccountDeviceRemoved(e)) {
                viewModel.onDeviceRemoved(ControllerViewModel.extractErrorDetail(e))
            }
            Log.w("ArcController", "Device refresh failed", e)
            val hostName = viewModel.activeHostName()
            val sessionActive = viewModel.isRemoteSessionActive()
            // 只有账号类错误码才生成账号提示
            val apiError = (e as? ApiException)?.takeIf { AccountErrorCodes.isKnown(it.code) }
            val notice = if (apiError != null) {
                buildAccountFailureNotice(apiError.code, apiError.details, hostName, sessionActive)
            } else {
                null
            }
            if (notice != null) {
                viewModel.uiState.value = viewModel.uiState.value.copy(
                    accountFailureNotice = notice,
                )
            }
            if (viewModel.isPaused) {
                val detail = if (notice != null) {
                    val application = viewModel.getApplication<Application>()
                    // If the notice text has no label for this application, the generic failure
                    // message is used instead.
                    notice.text.labelFor(application)
                        ?: "设备更新失败，请稍后重试"
                } else {
                    "设备更新失败，请稍后重试"
                }
                viewModel.uiState.value = viewModel.uiState.value.copy(
                    deviceRefreshStatus = DeviceRefreshState.FAILED,
                    connectionFailureDetail = LiteralText(detail),
                )
            }
        } finally {
            // This runs on every path, including timeout and cancellation, so awaitBackgroundJob
            // then returns null and isPaused is cleared.
            viewModel.backgroundJob = null
            viewModel.isPaused = false
        }
    }

    suspend fun pruneStaleHosts(): Nothing {
        while (true) {
            delay(1000L)
            // With now at 100000 ms, the cutoff is 93000. A host last seen at 92500 is removed,
            // while one seen at exactly 93000 stays, because the comparison is strict.
            val cutoff = Instant.now().toEpochMilli() - 7000L
            val pendingHostId = viewModel.uiState.value.connectionTargetId
            // 移除超过 7 秒未广播的 Host（待连接的 Host 除外）
            val removed = viewModel.hostLastSeen.entries.removeAll { (hostId, lastSeen) ->
                hostId != pendingHostId && lastSeen < cutoff
            }
            // removeAll reports whether any entry was removed, so the status is published at most
            // once per sweep.
            if (removed) {
                viewModel.publishStatus("Host 广播已过期，继续扫描")
            }
        }
    }

    suspend fun runBindingCheckLoop() {
        // Foreground is rechecked only every 30 s; the binding check runs only when signed in with
        // a local device id.
        while (viewModel.isForeground) {
            if (viewModel.uiState.value.accountMode == "signed-in" &&
                viewModel.uiState.value.localAccountDeviceId != null
            ) {
                viewModel.checkBinding(false)
            }
            delay(30_000L)
        }
    }

    suspend fun invalidateStaleAuth() {
        viewModel.authenticator.checkSession("oidc-account-auth-stale")
    }
}
