package app.remote.ui

import app.account.CapabilityPolicy
import app.evlabex.AuthenticatedPublicSignalClient
import app.evlabex.PublicSignalClient
import app.pairing.PairedHostRepository
import app.session.Permit
import app.session.RemoteSessionController
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import remote.session.RemoteMediaState
import remote.session.RemoteSession
import kotlinx.coroutines.flow.MutableStateFlow

/** The capabilities this build can use on a host (TransferCoroutine's check): every one a user can publish. */
val CapabilityPolicy.supportedCapabilities: Set<String> get() = allCapabilities

/** The session's media state under the name TransferCoroutine reads. */
internal val RemoteSession.stateFlow: MutableStateFlow<RemoteMediaState> get() = mediaState

/** One public transfer request (list, upload.create, upload.chunk, download.chunk) of [session]; the host's result. */
internal suspend fun RemoteSession.Companion.sendTransferRequest(
    session: RemoteSession,
    operation: String,
    payload: JsonObject,
): JsonObject = session.requestPublicTransfer(operation, payload)

/** A permit is open while its lease runs ([Permit.isActive]). */
internal fun Permit.Companion.isOpen(permit: Permit?): Boolean = isActive(permit)

/** The public signalling API of an authenticated client. */
internal val AuthenticatedPublicSignalClient.api: PublicSignalClient get() = client

/**
 * The kernel's capture sources for [permit] as the host sends them: its "capture" lane's "capture-sources" list (the
 * lane and message names are the guesses RemoteSession's own source list makes); an empty list when it names none.
 */
internal suspend fun RemoteSessionController.collectSources(permit: Permit): JsonElement {
    val response = dispatchRequest(permit, "capture", buildJsonObject { put("type", "capture-sources") }, null)
    return response["sources"] ?: JsonArray(emptyList())
}

/** Fails unless [hostId] is the live session's host (TransferCoroutine kind 0); the other two are unused (guess). */
@Suppress("UNUSED_PARAMETER")
internal fun ControllerViewModel.requireHostReachable(hostId: String, reason: Any?, detail: Any?) {
    check(uiState.value.liveSessionHostId == hostId) { "连接已中断，请重试" }
}

/** The account that the live session runs for (guess: the signed-in account); fails while signed out. */
internal fun ControllerViewModel.requireSessionId(): String =
    uiState.value.accountProvider.account?.accountId ?: throw IllegalStateException("连接已中断，请重试")

/** The public host check of TransferCoroutine kind 0. */
internal val ControllerViewModel.captureController: PublicHostCheck get() = PublicHostCheck(this)

/** Resolves a paired host for the public route ([PublicHostResolver]) against this phone's pairing store. */
internal class PublicHostCheck(private val viewModel: ControllerViewModel) {
    suspend fun resolvePublicHost(hostId: String, accountId: String, capabilities: List<String>): PublicHostResult {
        val store = PairedHostRepository(viewModel.appContext())
        return PublicHostResolver.resolvePublicHost(store, hostId, accountId, capabilities)
    }
}
