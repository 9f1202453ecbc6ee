/*
 * Runs one of two suspend actions, chosen by kind and built from untyped constructor arguments
 * that are cast when invoked. For kind 0 it marks the view model's UI state as loading, lists the
 * remote directory over the LAN session, then either copies the listing into the state or replaces
 * the status with a failure message picked by exception type. Every kind other than 0 takes the
 * second path, which hands a capture source to a session and returns that call's result. An
 * argument of the wrong type throws ClassCastException at the cast.
 */
package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import kotlinx.coroutines.TimeoutCancellationException
import lan.ControllerLanSession
import remote.session.RemoteSession
import status.StatusMessage
import status.StatusPhase
import app.session.ChannelClosedException
import kotlin.coroutines.cancellation.CancellationException

/**
 * kind 0: reads a remote directory through [ControllerViewModel] and publishes the result.
 * kind 1: applies a [RemoteCaptureSource] to a [RemoteSession].
 */
class DirectoryLoadContinuation(
    private val kind: Int,
    private val canceller: Any?,
    private val producer: Any?,
    private val completion: Boolean,
) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        when (kind) {
            0 -> {
                val model = canceller as ControllerViewModel
                val uiState = model.uiState
                // Each state write starts from a fresh read of uiState.value, so fields changed by
                // other writers in between are kept; only status is replaced here.
                uiState.value = uiState.value.copy(
                    status = StatusMessage(924, "正在读取远端目录", "远端 / " + "".ifBlank { "/" }),
                )
                val handle = producer as ControllerLanSession
                // runCatching captures every Throwable, including cancellation, so the check below
                // decides which errors reach the UI; completion is passed through unchanged.
                val result = runCatching { model.listRemoteDirectory(handle, completion) }
                // The listing's id, path, entries and totals replace the old remote fields in one
                // copy, so the state never mixes two listings; a blank path is shown as root.
                result.onSuccess { response ->
                    val current = uiState.value
                    val path = response.path
                    uiState.value = current.copy(
                        remoteDirectoryId = response.directoryId,
                        remotePath = path,
                        remoteEntries = response.entries,
                        remoteTotalSize = response.totalSize,
                        remoteTotalCount = response.totalCount,
                        status = StatusMessage(909, "目录已刷新", "远端 / " + path.ifBlank { "/" }),
                    )
                }
                val error = result.exceptionOrNull()
                // Timeouts are reported as failures; other cancellations are ignored.
                if (error != null && (error !is CancellationException || error is TimeoutCancellationException)) {
                    val current = uiState.value
                    val previous = uiState.value.status
                    // closed is negated into the third withState argument, so a closed channel is
                    // the only failure that passes false there.
                    val closed = error is ChannelClosedException
                    // The when takes the first matching type in order, so subclasses of
                    // IllegalArgumentException or IllegalStateException get those messages and
                    // anything else gets the generic one; the previous status is the base.
                    uiState.value = current.copy(
                        status = previous.withState(
                            when (error) {
                                is ChannelClosedException -> "传输通道已关闭，请结束连接后重试"
                                is SecurityException -> "目录读取 失败：请重新选择有权限的文件或文件夹"
                                is TimeoutCancellationException -> "目录读取 失败：连接超时，请重试"
                                is IllegalArgumentException -> "目录读取 失败：文件或路径不符合安全要求"
                                is IllegalStateException -> "目录读取 失败：连接或文件状态已变化，请重试"
                                else -> "目录读取 失败：暂时无法完成，请重试"
                            },
                            StatusPhase.FAILED,
                            !closed,
                        ),
                    )
                }
                // Kind 0 returns Unit whether the load succeeded, failed or was cancelled.
                return Unit
            }
            else -> {
                val session = canceller as RemoteSession
                val source = producer as RemoteCaptureSource
                return session.applyCaptureSource(source, completion)
            }
        }
    }
}
