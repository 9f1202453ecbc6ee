/*
 * Runs one of two suspend jobs for the controller view model, chosen by an integer kind given at
 * construction: a commerce refresh tied to a payment request, or a LAN session restore for a host.
 * The commerce path awaits an auth session, loads the catalog, payment channels and subscription
 * snapshot through API objects that share one auth refresher, and writes a single merged UI state.
 * It drops its result whenever the request is no longer current. The restore path re-handshakes
 * with the host from its last announcement, fetches capture sources, and swaps the view model's
 * session, stream and event job. Both paths rethrow cancellation and turn other failures into UI
 * state.
 */
package app.remote.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.obdavan.remote.controller.ControllerViewModel
import commerce.CatalogApi
import app.commerce.CommerceClient
import commerce.CommerceStatus
import commerce.PaymentChannelApi
import commerce.PaymentRequest
import commerce.SubscriptionApi
import commerce.withStatus
import hostsync.refreshPairedHost
import java.io.Serializable
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import media.CaptureSources
import payment.PaymentAppSupport

/**
 * Suspend body shared by two controller coroutines; [kind] selects which one runs:
 * 0 = commerce refresh for a payment request, 1 = LAN session restore. (A third kind copied
 * foundation's MutatorMutex internals; MutatorMutex.mutateWith does that job.)
 */
class SessionRestoreCoroutine(
    private val primary: Any?,
    private val secondary: Any?,
    private val payload: Serializable?,
    private val target: Any?,
    private val kind: Int,
) {

    /**
     * Constructor for the restore path: the view model goes in primary, the host id in payload,
     * and kind 1 routes invoke to restoreLanSession.
     */
    constructor(viewModel: ControllerViewModel, hostId: String) : this(viewModel, null, hostId, null, 1)

    /**
     * Any kind other than 0 runs the restore path, and both bodies finish with Unit.
     */
    suspend operator fun invoke(scope: CoroutineScope): Any? = when (kind) {
        0 -> refreshCommerce()
        else -> restoreLanSession()
    }

    /** Reloads catalog, payment channels and subscription state while the payment request is still current. */
    private suspend fun refreshCommerce(): Any? {
        // The positional slots are cast to their commerce roles before the try, so a wrong type
        // throws to the caller rather than becoming an error status.
        val client = secondary as CommerceClient
        val request = target as PaymentRequest
        val viewModel = primary as ControllerViewModel
        val productId = payload as String
        // This default survives only when no method is kept from state and paymentMethods is
        // empty; otherwise it is overwritten below.
        var preferredMethod = "wechat-app-pay"
        try {
            val token = viewModel.awaitAuthSession().token()
            // Each currency check follows a suspension point and returns early if another request
            // replaced this one, so a stale result does not overwrite newer UI state.
            if (!viewModel.isPaymentRequestCurrent(request)) {
                return Unit
            }
            // One auth refresher, guarded by the same request, is shared by every API object
            // created below.
            val authRefresher = viewModel.createAuthRefresher(RequestGuardLambda(viewModel, request, 3))
            val catalog = CatalogApi(client, AuthTokenLambda(token, null, 3), authRefresher)
                .loadCatalog(CatalogUpdateLambda(viewModel, request, 1))
            if (!viewModel.isPaymentRequestCurrent(request)) {
                return Unit
            }
            viewModel.isPaymentRequestCurrent(request)
            // Google Play products are never queried here, so this stays empty.
            val googlePlayProducts = emptyList<Any?>()
            if (!viewModel.isPaymentRequestCurrent(request)) {
                return Unit
            }
            // The status comes from the catalog alone, so channel and subscription failures below
            // leave it unchanged.
            val status = CommerceStatus.fromCatalog(catalog)
            val wechatChannels: Set<String>
            // WeChat channels are queried only when an app id, an API object and a supported
            // payment app are all present; otherwise the set stays empty and no request is made.
            if (viewModel.wechatAppId() == null || viewModel.wechatApi() == null ||
                !PaymentAppSupport(viewModel.getApplication<Application>()).isSupported()
            ) {
                wechatChannels = emptySet()
            } else {
                // runCatching also catches CancellationException, so it is rethrown explicitly to
                // keep cancellation working; any other failure just yields an empty channel set.
                val channelsResult = runCatching {
                    PaymentChannelApi(client, AuthTokenLambda(token, null, 4), authRefresher)
                        .enabledChannels()
                        .filter { it == "wechat-app-pay" }
                        .toSet()
                }
                val channelsError = channelsResult.exceptionOrNull()
                if (channelsError is CancellationException) {
                    throw channelsError
                }
                wechatChannels = channelsResult.getOrDefault(emptySet())
            }
            // This is a mutable copy so that Google Play and Alipay entries can join the WeChat
            // result.
            val paymentMethods = wechatChannels.toMutableSet()
            if (googlePlayProducts.isNotEmpty()) {
                paymentMethods.add("google-play")
            }
            // Alipay is added only when the server reports it enabled; a failed query counts as
            // disabled.
            if (viewModel.alipayAppId() != null &&
                PaymentAppSupport(viewModel.getApplication<Application>()).isSupported()
            ) {
                val alipayResult = runCatching {
                    PaymentChannelApi(client, AuthTokenLambda(token, null, 2), authRefresher).isAlipayEnabled()
                }
                val alipayError = alipayResult.exceptionOrNull()
                if (alipayError is CancellationException) {
                    throw alipayError
                }
                if (alipayResult.getOrDefault(false)) {
                    paymentMethods.add("alipay-app-pay")
                }
            }
            // A failed snapshot becomes null, which later means an empty subscription list and a
            // null eligibility.
            val snapshotResult = runCatching {
                SubscriptionApi(client, AuthTokenLambda(token, null, 5), authRefresher).snapshot()
            }
            val snapshotError = snapshotResult.exceptionOrNull()
            if (snapshotError is CancellationException) {
                throw snapshotError
            }
            val snapshot = snapshotResult.getOrNull()
            if (!viewModel.isPaymentRequestCurrent(request)) {
                return Unit
            }
            // A subscription counts only if it is valid and its status is "active" or "grace"; for
            // example, a valid "expired" entry does not count.
            val hasActiveSubscription = (snapshot?.subscriptions ?: emptyList()).any {
                it.isValid() && setOf("active", "grace").contains(it.status())
            }
            // The cached commerce is consumed once: it is cleared whether or not it is applied,
            // and it is applied only for the same product while no order is pending.
            val cached = viewModel.cachedCommerce()
            viewModel.clearCachedCommerce()
            var state = viewModel.uiState.value
            if (cached != null && cached.productId() == productId && state.commerce.pendingOrder == null) {
                state = state.copy(commerce = cached.commerce())
            }
            // A previously chosen method survives if an order is pending, the method is locked, or
            // the method is still offered; otherwise it is reset to null.
            var method = state.commerce.paymentMethod()
            if (state.commerce.pendingOrder == null && !state.commerce.isMethodLocked() &&
                !paymentMethods.contains(method)
            ) {
                method = null
            }
            // With no surviving method, WeChat wins, then the first available method. For example,
            // {alipay-app-pay} gives alipay-app-pay, while an empty set keeps the default, so the
            // contains check passed to updated is false.
            if (method == null) {
                val wechat = paymentMethods.firstOrNull { it == "wechat-app-pay" }
                if (wechat != null) {
                    preferredMethod = wechat
                } else {
                    val firstMethod = paymentMethods.firstOrNull()
                    if (firstMethod != null) {
                        preferredMethod = firstMethod
                    }
                }
            } else {
                preferredMethod = method
            }
            // The merged state is written once, and commerceLoading is set to false only on this
            // success path.
            viewModel.uiState.value = state.copy(
                commerceStatus = status,
                commerce = state.commerce.updated(
                    status,
                    paymentMethods.contains(preferredMethod),
                    hasActiveSubscription,
                    preferredMethod,
                ),
                paymentMethods = paymentMethods.toSet(),
                commerceLoading = false,
                subscriptionEligible = snapshot?.eligibility()?.isEligible(),
                subscriptions = snapshot?.subscriptions ?: emptyList(),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Errors for a superseded request are dropped; otherwise only the status fields change
            // and the loading flag is left as it was.
            if (!viewModel.isPaymentRequestCurrent(request)) {
                return Unit
            }
            val state = viewModel.uiState.value
            val status = CommerceStatus.fromError(e)
            viewModel.uiState.value = state.copy(
                commerceStatus = status,
                commerce = state.commerce.withStatus(status),
            )
        }
        return Unit
    }

    /** Re-establishes the encrypted LAN session with the host after the network comes back. */
    private suspend fun restoreLanSession(): Any? {
        val hostId = payload as String
        val viewModel = primary as ControllerViewModel
        val stateFlow = viewModel.uiState
        // The 250 ms pause comes before any state is read, so the previous source is taken from
        // the state as it stands after the wait.
        delay(250L)
        val state = stateFlow.value
        // This is the source streamed before the outage, used below to resume capture on its match
        // among the new sources.
        val previousSource = state.remoteSources.firstOrNull { it.id == state.activeRemoteSourceId }
        val result = runCatching {
            // A missing announcement throws inside runCatching, which sends the restore down the
            // failure path with its retry wait.
            val announcement = viewModel.hostAnnouncements[hostId]
                ?: throw IllegalArgumentException("\u7b49\u5f85Host\u91cd\u65b0\u5e7f\u64ad")
            val identity = announcement.signedRecord.identity
            // Every step from here to the pairing refresh runs inside runCatching, and the view
            // model's session maps are changed only after all of them succeed.
            viewModel.recordHostIdentity(hostId, identity.publicKey, identity.deviceId)
            val pairedHost = viewModel.resolvePairedHost(hostId)
            val session = viewModel.sessionHandshake.perform(announcement, pairedHost, Instant.now())
            val sources = CaptureSources.fromHost(viewModel.remoteSourceClient.fetchSources(session))
            val refreshedHost = refreshPairedHost(viewModel.pairingStore, hostId, viewModel.clientId())
            Triple(session, sources, refreshedHost)
        }
        if (result.isSuccess) {
            val (session, sources, pairedHost) = result.getOrThrow()
            val streamController = viewModel.remoteStream
            val activeSessions = viewModel.activeSessions
            // Only one session is kept: all others are cleared before this host's session is
            // stored, and its reconnect backoff is reset.
            viewModel.pairedHosts[hostId] = pairedHost
            activeSessions.clear()
            activeSessions[hostId] = session
            viewModel.reconnectBackoff.reset(hostId)
            // Capture resumes only when the old source has a match; if there was an old source but
            // no match, a notice is shown instead; with no old source, nothing starts.
            val matchedSource = CaptureSources.match(previousSource, sources)
            if (previousSource != null && matchedSource != null) {
                streamController.startCapture(session, matchedSource, viewModel.mediaProfile())
            } else if (previousSource != null) {
                streamController.showNotice(
                    "SOURCE LOST",
                    "\u539f\u7a97\u53e3\u5df2\u5173\u95ed\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9",
                )
            }
            viewModel.pendingSessionRestore = null
            val uiStateFlow = viewModel.uiState
            // activeRemoteSourceId follows the match and becomes null when the old source is gone;
            // the status message switches for that same case.
            uiStateFlow.value = uiStateFlow.value.copy(
                connectionStatus = "\u5c40\u57df\u7f51\u5df2\u6062\u590d",
                authenticatedHostName = session.hostName,
                activeTransport = "lan",
                remoteSources = sources,
                activeRemoteSourceId = matchedSource?.id,
                hostCapabilities = session.capabilities.toSet(),
                lanStatusMessage = if (previousSource != null && matchedSource == null) {
                    "\u7f51\u7edc\u5df2\u6062\u590d\uff0c\u539f\u7a97\u53e3\u5df2\u5173\u95ed\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9"
                } else {
                    "\u7f51\u7edc\u4e0e\u52a0\u5bc6\u4f1a\u8bdd\u5df2\u81ea\u52a8\u6062\u590d"
                },
            )
            // The previous event job is cancelled before one is launched for the new session, so
            // events from the old session stop being handled.
            viewModel.sessionJob?.cancel()
            viewModel.sessionJob = viewModel.viewModelScope.launch(
                block = SessionEventsLambda(session, viewModel, null, 4),
            )
            viewModel.rememberLastHost(hostId)
            viewModel.applyStreamQuality(uiStateFlow.value.streamQuality)
        }
        val error = result.exceptionOrNull()
        // Cancellation caught by runCatching is rethrown so the coroutine still stops.
        if (error is CancellationException) {
            throw error
        }
        if (error != null) {
            stateFlow.value = stateFlow.value.copy(
                connectionStatus = "\u4f1a\u8bdd\u6062\u590d\u91cd\u8bd5\u4e2d",
                lanStatusMessage = ErrorText.format("\u7f51\u7edc\u4f1a\u8bdd\u6062\u590d\u5931\u8d25", error) +
                    " \u00b7 \u7b49\u5f85\u4e0b\u4e00\u6b21\u7b7e\u540d\u5e7f\u64ad",
            )
            // On failure, retry text is shown and the job stays busy for 2 s before it returns.
            delay(2000L)
        }
        return Unit
    }
}
