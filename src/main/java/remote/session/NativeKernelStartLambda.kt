/*
 * Starts the native kernel session by passing the permitted request and media options to the
 * controller's start call. A SessionStateCollector built from the event reference, owning session,
 * generation and binding id receives the state, and start's result is returned as is.
 */
package remote.session

import app.account.AccountHostAuthorizationRequest
import app.session.ConnectStage
import app.session.SessionController as KernelSessionController
import com.obdavan.remote.controller.remote.RemoteMediaProfile
import java.util.concurrent.atomic.AtomicReference

private suspend fun startNativeKernel(
    controller: KernelSessionController,
    permitted: AccountHostAuthorizationRequest,
    startCapture: Boolean,
    quality: RemoteMediaProfile,
    stereoAudio: Boolean,
    eventsRef: AtomicReference<ConnectStage>,
    owner: RemoteSession,
    generationValue: Long,
    bindingId: Long?
): Any? {
    return controller.start(
        request = permitted,
        quality = quality,
        autoStart = startCapture,
        stereoAudio = stereoAudio,
        stateCollector = SessionStateCollector(
            eventsRef, owner, generationValue, bindingId
        )
    )
}
