/*
 * Runs one of fifteen suspend bodies, picked by the integer kind, so that a single class can stand
 * in for many different coroutine blocks. Each body casts blockReceiver and blockInput to the
 * types it expects, calls one client, store, launcher or view-model method, and returns either
 * that call's result or Unit. Pairing a kind with the wrong objects fails with a
 * ClassCastException when the block runs. Some bodies first check that returned credentials or
 * responses match their inputs and throw instead of returning when they do not.
 */
package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.reminder.ReminderDeviceEncryptionRegistrationV1
import app.session.SessionController
import remote.SessionProof
import api.RemoteApiClient
import api.SessionBootstrap
import api.SessionAccess
import api.DeviceAccessRequest
import api.DeviceAccess
import protocol.HostAuthorization
import protocol.SignalEnvelope
import protocol.SignalType
import relay.RelayConnection
import relay.RelayClient
import relay.RelayChannel
import relay.RelayState
import payload.MessagePayload
import app.cache.PushRegistrationWorker
import push.PushRegistrationResult
import push.PushRegistrationFailure
import launcher.RequestLauncher
import launcher.PreparedRequest
import launcher.IntentLauncher
import launcher.PreparedIntent
import compose.ComposeHost
import compose.ComposeHostInputs
import compose.ComposeHostBlock
import kotlin.coroutines.cancellation.CancellationException

/**
 * Suspend block whose work is chosen by [kind].
 */
class ControllerCoroutine3(
    val blockReceiver: Any?,
    val blockInput: Any?,
    val kind: Int,
) : suspend () -> Any? {
    /**
     * Leaves blockReceiver null and fixes kind at 6, so invoke runs the push registration with the
     * worker as blockInput.
     */
    constructor(worker: PushRegistrationWorker) : this(null, worker, 6)

    override suspend fun invoke(): Any? {
        val target = this
        // Any kind outside 0..13, negative values included, falls to the session authorization
        // body.
        return when (target.kind) {
            0 -> target.runClipboard()
            1 -> target.runHostAuthorization()
            2 -> target.runStreamStateUpdate()
            3 -> target.runEncryptionKey()
            4 -> target.runLaunchAlipay()
            5 -> target.runLaunchWeChat()
            6 -> target.runPushRegistration()
            7 -> target.runReadyState()
            8 -> target.runRelayCredential()
            9 -> target.runDeleteSession()
            10 -> target.runSignal()
            11 -> target.runDeleteSessionFromAccess()
            12 -> target.runInitMessage()
            13 -> target.runDeviceAccess()
            // The other kinds were the library's anchored-drag body; the library runs its own.
            else -> target.runAuthorizeSession()
        }
    }

  /**
   * The result is always a pair whose second value is true; the first is either the registration
   * result or a PushRegistrationFailure built from the thrown error.
   */
  private suspend fun runPushRegistration(): Any? {
    val worker =
      blockInput as PushRegistrationWorker
    // A failed registration is reported together with the next attempt number.
    val outcome: PushRegistrationResult = try {
      PushRegistrationWorker.runRegistration(worker, true)
    } catch (cancellation: CancellationException) {
      throw cancellation
    } catch (throwable: Throwable) {
      val attempt = worker.attempts().next()
      PushRegistrationFailure(attempt, throwable)
    }
    return Pair(outcome, true)
  }

  /**
   * Suspends until host.ready completes, and only then reports the KEY channel as READY; if the
   * await throws or is cancelled, the callback never runs.
   */
  private suspend fun runReadyState(): Any? {
    val host = blockReceiver as RelayConnection
    host.ready.await()
    val onState = blockInput as (RelayChannel, RelayState) -> Unit
    onState.invoke(RelayChannel.KEY, RelayState.READY)
    return Unit
  }

  private suspend fun runRelayCredential(): Any? {
    val connection = blockInput as RelayConnection
    val store = (blockReceiver as RelayClient).credentialStore
    val credential = store.fetchCredential(connection.target.deviceId)
    // The fetched credential must carry the same device, account and relay endpoint as the
    // connection; any mismatch throws IllegalStateException and no credential is returned.
    check(
      credential.deviceId == connection.target.deviceId &&
        credential.accountId == connection.owner.accountId &&
        credential.endpointId == connection.route.relay.endpointId
    ) { "relay-credential-binding" }
    return credential
  }

  /**
   * Kind 9 deletes through the client held by a SessionBootstrap, and kind 11 deletes through the
   * one held by a SessionAccess; in both, blockInput is the session id string.
   */
  private suspend fun runDeleteSession(): Any? {
    val client = (blockReceiver as SessionBootstrap).client
    client.deleteSession(blockInput as String)
    return Unit
  }

  private suspend fun runSignal(): Any? {
    // A null envelope returns Unit at once, so blockInput is never cast or used in that case.
    val envelope = blockReceiver as SignalEnvelope? ?: return Unit
    val client = (blockInput as SessionAccess).client
    client.sendSignal(envelope)
    return Unit
  }

  private suspend fun runDeleteSessionFromAccess(): Any? {
    val client = (blockReceiver as SessionAccess).client
    client.deleteSession(blockInput as String)
    return Unit
  }

  private suspend fun runInitMessage(): Any? {
    val signal = (blockReceiver as SessionBootstrap).sender
    return signal.send(SignalType.SESSION_INIT, blockInput as MessagePayload)
  }

  private suspend fun runDeviceAccess(): Any? {
    val access = blockReceiver as DeviceAccessRequest
    val subject = blockInput as DeviceAccess
    val credential = access.tokenSource.fetch()
    // The token is returned only when both the device id and the subject match; otherwise an
    // IllegalArgumentException is thrown.
    require(credential.deviceId == subject.deviceId && credential.subject == access.subject) {
      "public-device-access-subject-mismatch"
    }
    return credential.token
  }

  private suspend fun runAuthorizeSession(): Any? {
    val session = blockReceiver as SessionController
    val proof = blockInput as SessionProof
    SessionController.authorizeSession(session, proof)
    return Unit
  }

  private suspend fun runHostAuthorization(): Any? {
    val client = blockReceiver as RemoteApiClient
    return client.waitForHostAuthorization(blockInput as HostAuthorization, 25000)
  }

  private suspend fun runEncryptionKey(): Any? {
    val client = blockReceiver as RemoteApiClient
    val registration = blockInput as ReminderDeviceEncryptionRegistrationV1
    val response = client.registerEncryptionKey(registration)
    // The server response must equal the registration that was sent, or an IllegalStateException
    // is thrown.
    check(response == registration) { "reminder-encryption-key-response-mismatch" }
    return Unit
  }

  private suspend fun runLaunchAlipay(): Any? {
    val launcher = blockReceiver as RequestLauncher
    val prepared = blockInput as PreparedRequest
    // Returns whatever the launcher returns for the prepared request.
    return launcher.launch(prepared.request)
  }

  private suspend fun runLaunchWeChat(): Any? {
    val launcher = blockReceiver as IntentLauncher
    val prepared = blockInput as PreparedIntent
    return launcher.launch(prepared.request)
  }

  private suspend fun runClipboard(): Any? {
    val session = (blockReceiver as ControllerViewModel).appStatus
    val png = blockInput as PngImage
    session.writeClipboardImage(png.png, png.progress)
    return Unit
  }

  private suspend fun runStreamStateUpdate(): Any? {
    val viewModel = blockReceiver as ControllerViewModel
    val retry = viewModel.getStreamState()
    val filter = blockInput as ConnectionRecordsFilter
    // If the new filter equals the current one, nothing changes: no reset and no send. For
    // example, applying the same filter twice leaves the second call with no effect.
    if (filter != retry.stateSupplier.invoke().filter) {
      val current = retry.stateSupplier.invoke()
      // A new filter starts over with an empty, idle record list.
      val next = current.copy(
        filter = filter,
        records = emptyList(),
        loading = false,
        endReached = false,
        cursor = null,
        error = null,
      )
      retry.stateUpdater.invoke(next)
      // Called only after the reset state has been stored.
      retry.sendOnce()
    }
    return Unit
  }
}
