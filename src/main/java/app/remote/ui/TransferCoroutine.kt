/*
 * Dispatches a handful of suspend operations for a remote-control session by integer case:
 * resolving a public host, running a block under a LockGuard's mutex, fetching TURN credentials
 * for a negotiation, paging through the host's shared-folder listing, and refreshing the list of
 * capture sources. Each case takes its inputs from the four untyped slots, so the caller must put
 * the right object in the slot that case casts. listHostDirectory is the entry point for the
 * listing case: it puts the session in the third slot and casts the result back.
 */
package app.remote.ui

import app.account.CapabilityPolicy
import app.evlabex.AuthenticatedPublicSignalClient
import app.evlabex.Negotiation
import app.evlabex.EvlaBexController
import app.session.LockGuard
import app.session.Permit
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import com.obdavan.remote.controller.transfer.PublicTransferListPage
import com.obdavan.remote.controller.transfer.TransferEntry
import com.obdavan.remote.controller.transfer.TransferListResponse
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import remote.session.RemoteSession
import remote.session.protocolJson

/**
 * Runs one of several suspend bodies chosen by caseIndex. Each case casts first..fourth to the
 * types it needs, so a caller passing the wrong kind of argument gets a ClassCastException rather
 * than a compile error. (Cases 1 and 2 copied DataStore's own read and update internals; the
 * DataStore library does that work.)
 */
private class TransferCoroutine(
    private val caseIndex: Int,
    private val first: Any?, private val second: Any?, private val third: Any?, private val fourth: Any?,
) {
    /**
     * Returns what the chosen case yields: Unit for case 0, the block's result for 3, the
     * credentials for 4, a TransferListResponse for 5, and the published source list for any other
     * index.
     */
    suspend operator fun invoke(): Any? {
        return when (caseIndex) {
            0 -> {
                val nextCursor = third as String
                val loadMore = second as ControllerViewModel
                val message = first as suspend () -> Unit
                // The supplied action runs first and must finish before reachability is checked.
                // If it throws, no host resolution happens.
                message()
                loadMore.requireHostReachable(nextCursor, null, null)
                val captureController = loadMore.captureController
                val sessionId = loadMore.requireSessionId()
                // The host is resolved with the third-slot string, the current session id and the
                // fourth-slot string list. The case returns Unit whatever this call returns.
                captureController.resolvePublicHost(nextCursor, sessionId, fourth as List<String>)
                Unit
            }

            3 -> {
                // Coroutine mutual exclusion: the mutex is released even when block throws or is
                // cancelled.
                val lock = third as LockGuard
                val block = fourth as suspend () -> Any?
                lock.mutex.withLock { block() }
            }

            4 -> {
                val signalClient = first as AuthenticatedPublicSignalClient
                val currentSession = second as EvlaBexController
                val hostDeviceId = third as String
                val sessionId = fourth as Negotiation
                val credentials = signalClient.api.requestTurnCredentials(hostDeviceId)
                // The credential request suspends, so cancellation is checked and the negotiation
                // is re-verified afterwards. Credentials are returned only if the coroutine is
                // still active and requireOpen accepts this host and negotiation.
                coroutineContext.ensureActive()
                currentSession.requireOpen(hostDeviceId, sessionId)
                credentials
            }

            5 -> {
                val session = third as RemoteSession
                // Three preconditions must hold before any request is sent, and each failure is an
                // IllegalArgumentException. The app-wide capability set must include
                // transfer.download, the session transport must be "public", and the session's own
                // allowed capabilities must include transfer.download.
                require("transfer.download" in CapabilityPolicy.supportedCapabilities) { "file-transfer-disabled" }
                require(session.stateFlow.value.transport == "public") { "当前不是公网会话" }
                require("transfer.download" in session.allowedCapabilities) { "公网会话没有 transfer.download 权限" }
                val list = mutableListOf<TransferEntry>()
                // Holds the cursor between pages. It starts null, so the first request sends an
                // empty path with "cursor": null.
                val nextCursor = Ref.ObjectRef<Int?>()
                val cursor = buildJsonObject {
                    put("path", "")
                    val nextCursor2 = nextCursor.element
                    if (nextCursor2 == null) {
                        put("cursor", JsonNull)
                    } else {
                        put("cursor", nextCursor2)
                    }
                }
                var relativePath = RemoteSession.sendTransferRequest(session, "list", cursor)
                var captureController: PublicTransferListPage? = null
                // Each iteration handles one page, until a page reports no next cursor. The loop
                // exits only through that return or a thrown IllegalArgumentException.
                while (true) {
                    val permit = relativePath as JsonObject
                    val controllerInfo = protocolJson.decodeFromJsonElement(
                        PublicTransferListPage.serializer(),
                        permit
                    )
                    val readWorkRetryBaseMs = controllerInfo.protocolVersion
                    val fileTransferAckTimeoutMs = controllerInfo.maxFileBytes
                    val fileTransferDownloadMaxRetries = controllerInfo.chunkBytes
                    val entries = controllerInfo.entries
                    val isBlank = readWorkRetryBaseMs == 5
                    val valid = entries.size <= 32
                    val valid2 = (fileTransferDownloadMaxRetries >= 1)
                    val valid3 = (fileTransferDownloadMaxRetries < 45057)
                    val valid4 = (fileTransferAckTimeoutMs >= 1L)
                    val valid5 = (fileTransferAckTimeoutMs < 268435457L)
                    // A page is accepted only with protocolVersion exactly 5, at most 32 entries,
                    // chunkBytes in 1..45056 and maxFileBytes in 1..268435456. Any other page
                    // rejects the whole listing.
                    if (!(valid && valid2 && valid3 && valid4 && valid5 && (isBlank != false))) {
                        throw IllegalArgumentException("公网文件目录响应无效")
                    }
                    // The first page becomes the reference, and every later page must report the
                    // same rootName, path, maxFileBytes and chunkBytes. That is why the response
                    // can take those fields from the first page alone.
                    if (captureController == null) {
                        captureController = controllerInfo
                    } else if (
                        controllerInfo.rootName != captureController.rootName ||
                        controllerInfo.path != captureController.path ||
                        fileTransferAckTimeoutMs != captureController.maxFileBytes ||
                        fileTransferDownloadMaxRetries != captureController.chunkBytes
                    ) {
                        throw IllegalArgumentException("公网文件目录分页不一致")
                    }
                    // Entries across all pages are capped at 500. The check runs before appending,
                    // so the accumulated list never exceeds the cap.
                    if (list.size + entries.size > 500) {
                        throw IllegalArgumentException("公网文件目录条目过多")
                    }
                    list += entries
                    val captureSourceId = controllerInfo.nextCursor
                    if (captureSourceId != null) {
                        // A non-null cursor must equal the number of entries collected so far. For
                        // example, a first page of 32 entries must report cursor 32, and the next
                        // request then sends 32.
                        if (captureSourceId != list.size) {
                            throw IllegalArgumentException("公网文件目录游标无效")
                        }
                    }
                    nextCursor.element = captureSourceId
                    if (captureSourceId == null) {
                        // The response keeps every entry in page order. It also carries a files
                        // list holding only the entries whose kind is "file".
                        return TransferListResponse(
                            protocolVersion = captureController.protocolVersion,
                            rootName = captureController.rootName,
                            path = captureController.path,
                            maxFileBytes = captureController.maxFileBytes,
                            chunkBytes = captureController.chunkBytes,
                            entries = list,
                            files = list.filter { it.kind == "file" },
                        )
                    }
                    val get = buildJsonObject {
                        put("path", "")
                        val nextCursor3 = nextCursor.element
                        if (nextCursor3 == null) {
                            put("cursor", JsonNull)
                        } else {
                            put("cursor", nextCursor3)
                        }
                    }
                    relativePath = RemoteSession.sendTransferRequest(session, "list", get)
                }
            }

            else -> {
                val signalClient = fourth as RemoteSession
                // Only the session reference is read under stateLock. The rest of this case works
                // on that snapshot outside the lock.
                val currentSession = synchronized(signalClient.stateLock) {
                    signalClient.session
                }
                // With no session, requireActive runs first. The catalog from requestSourceCatalog
                // then replaces publicSources and is returned.
                if (currentSession == null) {
                    signalClient.requireActive()
                    val catalogResult = signalClient.requestSourceCatalog()
                    signalClient.stateFlow.value =
                        signalClient.stateFlow.value.copy(publicSources = catalogResult.sources)
                    catalogResult.sources
                } else {
                    // A missing handle and a closed permit both raise IllegalStateException with
                    // the same message.
                    val hostDeviceId = currentSession.activeHandle ?: throw IllegalStateException("连接已中断，请重试")
                    if (!Permit.isOpen(hostDeviceId)) {
                        throw IllegalStateException("连接已中断，请重试")
                    }
                    val mediaSource = currentSession.requireMediaSource()
                    val collectSources = mediaSource.collectSources(hostDeviceId)
                    val decodeFromJsonElement = protocolJson.decodeFromJsonElement(
                        ListSerializer(RemoteCaptureSource.serializer()),
                        collectSources
                    )
                    val sources = decodeFromJsonElement
                    val sourceIds = sources.filter { it.id == "screen:primary" }
                    // The decoded list must contain "screen:primary" and must not repeat any id. A
                    // failed check raises IllegalStateException.
                    check(sourceIds.isNotEmpty())
                    val sources2 = sources
                    // Source ids must be unique
                    check(sources2.size == sources2.map { it.id }.toSet().size)
                    // collectSources suspends, so the handle is checked again by identity and for
                    // openness. If the session switched handles or closed in the meantime, nothing
                    // is published.
                    check(currentSession.activeHandle === hostDeviceId && Permit.isOpen(hostDeviceId))
                    val activeSource = signalClient.captureSource
                    // Keep the active screen source when the host no longer lists it
                    val sourcesWithCurrent = if (activeSource != null && activeSource.id.startsWith("screen:")) {
                        // Example: with active source screen:2 and a host list of screen:primary
                        // and window:7, this yields screen:2, which is appended after the host's
                        // sources. If the host still lists screen:2, or the active source is not a
                        // screen source, nothing is added.
                        activeSource.takeIf { candidate -> !decodeFromJsonElement.any { source -> source.id == candidate.id } }
                    } else {
                        null
                    }
                    val selected = if (sourcesWithCurrent == null) decodeFromJsonElement else decodeFromJsonElement + sourcesWithCurrent
                    // publicSources is replaced through a copy of the current state value, and the
                    // same list is returned to the caller.
                    signalClient.stateFlow.value = signalClient.stateFlow.value.copy(publicSources = selected)
                    selected
                }
            }
        }
    }
}

/**
 * The host's shared folder over the public session (TransferCoroutine kind 5): every page of its "list", checked as
 * that kind does; fails while the session may not read it.
 */
internal suspend fun listHostDirectory(session: RemoteSession): TransferListResponse =
    TransferCoroutine(5, null, null, session, null)() as TransferListResponse
