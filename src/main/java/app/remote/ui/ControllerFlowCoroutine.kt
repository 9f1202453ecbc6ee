/*
 * Wraps remote-control actions in suspend functions that mostly forward to the view model, its
 * repositories, session controllers or an account HTTP client. A few methods add ordering or
 * checks: applicationFrame passes a ready frame's region to the constructor callback,
 * requirePairedAfterCallback runs a caller hook before the pairing check, and connectFromHost
 * checks the permit on both sides of frame capture. The constructor's source and lan are read only
 * by storeCaptureImage; the other methods take their sessions as arguments. The class keeps no
 * mutable state of its own.
 */
package app.remote.ui

import account.AccountClient
import account.ClientInfo
import app.drag.DragBlockRunner
import app.drag.DragInputsProvider
import app.net.send
import app.evlabex.Negotiation
import app.evlabex.EvlaBexController
import app.session.ConnectionSession
import app.session.Permit
import app.session.RemoteApplication
import app.session.RemoteApplicationFrame
import app.session.RemoteRegion
import app.session.RemoteViewSize
import app.session.SessionController
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.reminder.ReminderPushRegistrationV1
import com.obdavan.remote.controller.reminder.ReminderPushRuntime
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import java.time.Instant
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import lan.ControllerLanSession
import remote.session.RemoteSession

private class ControllerFlowCoroutine(
    private val callback: (RemoteRegion) -> Unit,
    private val model: ControllerViewModel,
    private val source: RemoteCaptureSource,
    private val lan: ControllerLanSession
) {
    suspend fun sendCommandFlow(deviceId: String, size: RemoteViewSize) =
        this.model.sendCommand(deviceId, size)

    // Looks the frame up and hands its region to the callback once the frame is ready.
    suspend fun applicationFrame(application: RemoteApplication, lookup: suspend (String) -> RemoteApplicationFrame): String {
        val frame = lookup(application.applicationId)
        if (frame.status == "ready") {
            // A ready frame with a null region throws IllegalStateException instead of reaching
            // the callback; any other status skips the callback and is still returned, so the
            // caller decides whether to look up again.
            callback(checkNotNull(frame.region))
        }
        return frame.status
    }

    suspend fun storeClipboardImage(lanSession: ControllerLanSession, png: PngImage) {
        // The cast throws ClassCastException for any PngImage that is not an EncodedPngImage; only
        // its raw bytes are passed to the repository.
        model.devicesRepository.store(lanSession, (png as EncodedPngImage).bytes)
    }

    suspend fun storeCaptureImage() {
        model.devicesRepository.pasteFromSource(lan, source.id, "ctrl-v")
    }

    suspend fun requirePairedAfterCallback(deviceId: String, beforeCheck: suspend () -> Unit) {
        // The hook always runs first, so if it throws, the pairing check is never reached.
        beforeCheck()
        model.requirePairedHost(deviceId)
    }

    suspend fun registerPushToken(onToken: (String) -> Unit): ReminderPushRegistrationV1 {
        val appContext = model.application
        val token = ReminderPushRuntime.token(appContext, onToken)
        val identity = model.identityStore.currentDeviceIdentity()
        // The timestamp is taken after the token is obtained and is stored as Instant's ISO-8601
        // text; validated() is applied to the finished record before it is returned.
        val registeredAt = Instant.now().toString()
        return ReminderPushRegistrationV1(
            deviceId = identity.deviceId,
            platform = token.provider,
            deviceToken = token.value,
            registeredAt = registeredAt,
        ).validated()
    }

    suspend fun requestPhoneCode(client: AccountClient, phone: String, info: ClientInfo): String = client.http.send(
            url = "${client.baseUrl}/v1/account/phone-login/code",
            method = "POST",
            body = buildJsonObject {
                put("schemaVersion", 1)
                // The number is sent as given with "+86" prepended, so callers pass it without
                // that prefix; the response from send is returned as the String result.
                put("phoneNumber", "+86$phone")
                put("clientInstanceId", info.clientInstanceId)
            }.toString(),
        )

    suspend fun selectConnection(controller: SessionController, session: ConnectionSession, mediaSession: suspend (String) -> Unit) =
        controller.openConnection(session, mediaSession)

    suspend fun syncLocalSlot(controller: EvlaBexController, negotiation: Negotiation, slot: String) =
        controller.publish(negotiation.signal, slot, negotiation.sessionId)

    suspend fun disconnectDevice(session: RemoteSession, lanSession: ControllerLanSession, deviceId: String) {
        session.devicesRepository.disconnect(lanSession, deviceId)
    }

    // The permit must still be the current, live one both before and after the frames are captured.
    suspend fun connectFromHost(controller: SessionController, permit: Permit, session: RemoteSession): List<*> {
        // Identity (===) is required, not equality: a different Permit object fails even if it
        // looks the same, and any failed condition throws IllegalStateException before capture
        // starts.
        check(controller.currentPermit() === permit && Permit.isLive(permit) && session.state.value.controlReady)
        val frames = controller.remoteController().captureFrames(permit)
        // Rechecked because capture suspends and the permit can be replaced or expire meanwhile;
        // then this throws and the captured frames are not returned. controlReady is not checked
        // again here.
        check(controller.currentPermit() === permit && Permit.isLive(permit))
        return frames
    }
}
