/*
 * Asks the controller to abort a pending source switch and reports whether the host accepted the
 * abort.
 */
package remote.session

import com.obdavan.remote.controller.remote.RemoteCaptureSource

internal class RemoteAbortCoroutine(
    private val controller: RemoteSession,
    private val generation: Int,
    private val lease: EvlaBexGrantLease,
    private val source: RemoteCaptureSource,
    private val requestId: String,
    private val clientKey: String,
) {
    /**
     * Returns true only when finalizeSourceSwitch returns a result whose errorCode is null. An
     * error code or any exception thrown by the call gives false.
     */
    suspend operator fun invoke(): Boolean = runCatching {
        controller.finalizeSourceSwitch(
            requestId = generation,
            lease = lease,
            sourceId = source.id,
            action = "abort",
            frameBinding = requestId,
            mediaMid = clientKey,
        )
    }.fold(
        onSuccess = { it.errorCode == null },
        onFailure = { false },
    )
}
