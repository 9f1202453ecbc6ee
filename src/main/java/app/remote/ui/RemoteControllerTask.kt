/*
 * Runs one of several suspendable remote-control jobs, chosen by caseIndex, and each job reads and
 * writes state on a shared ControllerViewModel. Callers pass one untyped argument, and each branch
 * casts it to what that branch expects: a ProduceStateScope for the snapshot loop, a String for
 * the token and host lookups, and a CoroutineScope for the rest. Most branches wrap remote calls
 * in runCatching, so a failure either becomes a diagnostic string in uiState or is dropped,
 * instead of being thrown to the caller. Several branches choose between the live remote
 * connection and the devices repository based on liveSessionTransport.
 */
package app.remote.ui

import android.util.Log
import app.remote.trust.isHostTrusted
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.remote.RemoteInputMethodStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.serialization.json.buildJsonObject
import androidx.compose.runtime.ProduceStateScope

/**
 * caseIndex is fixed at construction, and any value outside 0 to 12 falls through to the
 * input-method polling branch.
 */
class RemoteControllerTask(
    private val viewModel: ControllerViewModel,
    private val caseIndex: Int,
) {
    /**
     * The result type depends on the branch: a token string or null for 3, a paired host or null
     * for 11, a Boolean for 6 and 7, and Unit for the other branches that finish.
     */
    suspend operator fun invoke(value: Any?): Any? = when (caseIndex) {
        0 -> { // 每秒把当前连接的快照写入状态
            // At runtime the cast checks only the ProduceStateScope type, not its Any? type
            // argument.
            @Suppress("UNCHECKED_CAST")
            val frameState = value as ProduceStateScope<Any?>
            while (true) {
                // A missing connection or media source writes null, which clears the state instead
                // of leaving an old snapshot in place. This loop ends only when its coroutine is
                // cancelled.
                frameState.value = viewModel.activeRemoteConnection?.requireMediaSource()?.snapshot()
                delay(1_000L)
            }
        }

        1 -> {
            val scope = value as CoroutineScope
            viewModel.uiState.collect(
                ReminderStateCollector(viewModel, scope),
            )
        }

        2 -> { // 加载本机身份与已配对宿主
            val s = value as CoroutineScope
            val viewState = viewModel.uiState
            // Both loads run inside one runCatching, so if either throws, the success block is
            // skipped and pairedHosts keeps its old contents.
            runCatching {
                val identity = viewModel.deviceIdentity.loadIdentity()
                val trustedHosts = viewModel.pairedHostRepo.listHosts()
                identity to trustedHosts
            }.onSuccess { (identity, trustedHosts) ->
                val connectionKey = viewModel.currentConnectionKey()
                // If the account directory is not loaded, this list is empty and no host can
                // match. For example, with two locally trusted hosts and no directory, zero hosts
                // are authorized and pairedHosts ends up empty.
                val accountDirectory = viewState.value.accountDeviceDirectory?.devices ?: emptyList()
                // 只保留本地信任且出现在账号设备目录中的宿主
                val authorizedHosts =
                    trustedHosts.filter { host ->
                        host.isHostTrusted(connectionKey) &&
                            accountDirectory.any { device ->
                                device.matchesHostDevice(
                                    host.deviceId,
                                    host.publicKeyFingerprintSha256,
                                    host.publicKeySpkiBase64,
                                )
                            }
                    }
                // The map is cleared before it is refilled, so hosts that are no longer authorized
                // are removed. Because entries are keyed by deviceId, a duplicate id keeps the
                // last host seen.
                viewModel.pairedHosts.clear()
                for (host in authorizedHosts) {
                    viewModel.pairedHosts[host.deviceId] = host
                }
                viewState.value =
                    viewState.value.copy(
                        localDevice = true,
                        currentDeviceFingerprint = identity.fingerprint,
                        currentDeviceId = identity.deviceId,
                        authorizedHostIds = authorizedHosts.mapTo(linkedSetOf()) { it.deviceId },
                        diagnostic = "Android Keystore 设备身份已就绪",
                    )
                // This runs after the state write, so it receives the new diagnostic text.
                viewModel.onDiagnosticChanged(viewState.value.diagnostic)
            }.onFailure { error ->
                viewState.value =
                    viewState.value.copy(
                        localDevice = false,
                        diagnostic = describe("安全身份不可用", error),
                    )
            }
            Unit
        }

        3 -> {
            val accountId = value as String
            // Returns null when no token is stored for the account.
            viewModel.accountService.readStoredToken(accountId)?.accessToken
        }

        4 -> {
            val s = value as CoroutineScope
            runCatching {
                // Any exception is discarded, and the branch returns Unit either way, so the
                // caller cannot tell whether the call succeeded.
                viewModel.requireLiveConnection()
            }
            Unit
        }

        5 -> { // 释放远端按键：公网会话走实时连接，否则通过设备接口发送
            val s = value as CoroutineScope
            runCatching {
                // Any other transport value, including null, takes the device-interface path.
                if (viewModel.uiState.value.liveSessionTransport == "public") {
                    // Queued pointer input is flushed first, so it reaches the host before the key
                    // release does.
                    viewModel.flushQueuedPointerInput()
                    viewModel.remoteConnection.releaseKeys()
                } else {
                    // From the session triple, the second element supplies the auth material and
                    // the third element's id becomes the request id.
                    val session = viewModel.buildRemoteSession()
                    viewModel.devicesRepository.postRemoteInput(
                        authMaterial = session.second,
                        path = "/v1/remote/input/release-keys",
                        requestId = session.third.id,
                        body = buildJsonObject {},
                    )
                }
            }.onFailure { error ->
                Log.w("ArcController", "Remote key release failed", error)
                val viewState = viewModel.uiState
                viewState.value =
                    viewState.value.copy(
                        diagnostic = describe("远端按键释放失败", error),
                    )
            }
            Unit
        }

        6 -> {
            val s = value as CoroutineScope
            // A thrown error also yields false, so callers cannot tell a failure apart from a
            // false result.
            runCatching { viewModel.remoteConnection.updateInputState(false) }.getOrDefault(false)
        }

        7 -> {
            val s = value as CoroutineScope
            runCatching { viewModel.remoteConnection.updateInputState(true) }.getOrDefault(false)
        }

        8 -> { // 键盘心跳：公网会话走实时连接，否则通过设备接口发送
            val s = value as CoroutineScope
            // Unlike key release, a failed heartbeat is dropped silently and no diagnostic is set.
            runCatching {
                if (viewModel.uiState.value.liveSessionTransport == "public") {
                    viewModel.flushQueuedPointerInput()
                    viewModel.remoteConnection.sendKeyboardHeartbeat()
                } else {
                    val session = viewModel.buildRemoteSession()
                    viewModel.devicesRepository.postRemoteInput(
                        authMaterial = session.second,
                        path = "/v1/remote/input/keyboard-heartbeat",
                        requestId = session.third.id,
                        body = buildJsonObject {},
                    )
                }
            }
            Unit
        }

        9 -> { // 以 16ms 间隔发送排队的指针移动，直到队列为空
            val s = value as CoroutineScope
            do {
                // The pending move is taken and cleared before sending, so a move queued during
                // the send waits for the next pass. Only the latest move since the last pass is
                // sent: if (1,2) is then overwritten by (3,4) within 16 ms, only (3,4) goes out.
                val queuedMove = viewModel.pendingMove
                viewModel.pendingMove = null
                if (queuedMove != null) {
                    runCatching {
                        viewModel.remoteConnection.sendPointerMove(
                            x = queuedMove.first,
                            y = queuedMove.second,
                        )
                    }
                }
                // Being a do-while, the loop runs at least once and waits 16 ms even when nothing
                // was queued.
                delay(16L)
            } while (viewModel.pendingMove != null)
            Unit
        }

        10 -> { // 以 16ms 间隔发送排队的滚动，直到队列为空
            val s = value as CoroutineScope
            do {
                // Uses the same take-and-clear handling as pointer moves, so only the most recent
                // queued scroll is sent on each pass.
                val queuedScroll = viewModel.pendingScroll
                viewModel.pendingScroll = null
                if (queuedScroll != null) {
                    runCatching {
                        viewModel.remoteConnection.sendScroll(
                            queuedScroll.first,
                            queuedScroll.second,
                            queuedScroll.third,
                        )
                    }
                }
                delay(16L)
            } while (viewModel.pendingScroll != null)
            Unit
        }

        11 -> {
            val deviceId = value as String
            // This return exits invoke itself and yields null for an unknown device.
            val pairedHost = viewModel.pairedHostRepo.findHost(deviceId) ?: return null
            // The stored host is returned only if verifyHostKey accepts its stored fingerprint and
            // SPKI key.
            if (viewModel.verifyHostKey(deviceId, pairedHost.publicKeyFingerprintSha256, pairedHost.publicKeySpkiBase64)) pairedHost else null
        }

        12 -> {
            val s = value as CoroutineScope
            runCatching {
                // A failure is reported under the same diagnostic label as the single key release.
                viewModel.releaseAllInputKeys()
            }.onFailure { error ->
                val viewState = viewModel.uiState
                viewState.value =
                    viewState.value.copy(
                        diagnostic = describe("远端按键释放失败", error),
                    )
            }
            Unit
        }

        else -> { // 定期轮询远端输入法状态
            val s = value as CoroutineScope
            // The condition is rechecked only after each 1.5 s delay, so polling can continue for
            // up to one interval after the source is cleared or input control is lost.
            while (viewModel.uiState.value.activeRemoteSourceId != null && viewModel.canControlInput()) {
                try {
                    viewModel.refreshInputMethodStatus()
                } catch (throwable: Throwable) {
                    Log.w("ArcController", "Remote input method status failed", throwable)
                    // A placeholder status is written only when none exists yet, so a status that
                    // was read earlier stays in place through later failures.
                    if (viewModel.uiState.value.remoteInputMethod == null) {
                        val viewState = viewModel.uiState
                        viewState.value =
                            viewState.value.copy(
                                remoteInputMethod = RemoteInputMethodStatus(
                                    null,
                                    false,
                                    "",
                                    "",
                                    "输入法状态不可用",
                                    null,
                                    null,
                                ),
                                diagnostic = describe("输入法状态读取失败", throwable),
                            )
                    }
                }
                delay(1_500L)
            }
            Unit
        }
    }
}
