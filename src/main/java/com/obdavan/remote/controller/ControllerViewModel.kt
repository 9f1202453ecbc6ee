package com.obdavan.remote.controller

// imports h38
import app.remote.ui.RetryHandler
import account.AccountClient
import account.AccountDeviceClientInfo
import account.AccountDeviceRemovalNotice
import account.AccountServiceClient
import account.BodyReader
import account.ClientInfo
import account.Codow
import account.DeviceAccessClient
import account.LoginLocalStore
import account.LoginState
import account.OidcConfiguration
import account.OidcTokenSet
import account.PhoneLoginService
import account.SessionFactory
import account.SessionManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.account.AccountDeviceDirectoryEntry
import app.account.AccountProviderSnapshot
import app.account.AccountSessionSecretRecord
import app.accountidentity.IdentityManager
import app.accountidentity.IdentityRepository
import app.accountidentity.SecureAccountSessionStore
import app.commerce.CommerceClient
import app.commerce.CommerceConfiguration
import app.commerce.CommercePhase
import app.commerce.MobileCommercePresentation
import app.commerce.MobileSubscriptionPresentation
import app.commerce.PaymentLauncher
import app.commerce.SessionTokenManager
import app.commerce.SubscriptionRepository
import app.commerce.SubscriptionStateMapper
import app.commerce.Ticket
import app.commerce.WeChatPayLauncher
import app.endpoints.ServiceEndpoints
import app.feedback.ProductFeedbackClient
import app.feedback.ProductFeedbackViewModel
import app.feedback.SanitizedProductFeedbackRepository
import app.feedback.TransportSubmitter
import app.network.ControllerNetworkState
import app.network.NetworkStateMonitor
import app.pairing.PairedHostRepository
import app.power.PowerRequests
import app.remote.controller.SavedHostState
import app.remote.ui.AccountDirectoryRefresh
import app.remote.ui.AccountErrorText
import app.remote.ui.AccountNotice
import app.remote.ui.AccountSessionObserver
import app.remote.ui.Combination
import app.remote.ui.ComputerRegistry
import app.remote.ui.ConnectionErrors
import app.remote.ui.ConnectionOperationToken
import app.remote.ui.ConnectionView
import app.remote.ui.ControllerSettingsStore
import app.remote.ui.ControllerUiState
import app.remote.ui.ControllerUpdateCoroutine
import app.remote.ui.ControllerViewModelCompanion
import app.remote.ui.LoginDeviceTarget
import app.remote.ui.PhoneLoginThrottle
import app.remote.ui.PlatformType
import app.remote.ui.PresenceReporter
import app.remote.ui.RemoteInputTarget
import app.remote.ui.RemotePowerParser
import app.remote.ui.RemotePowerResult
import app.remote.ui.RemotePowerTarget
import app.remote.ui.RemotePowerUiState
import app.remote.ui.ResourceText
import app.remote.ui.RetryBackoff
import app.remote.ui.TicketIssuer
import app.remote.ui.loadPreferences
import app.remote.ui.savePreferences
import app.remote.ui.clearSessionOnViewModelScope
import app.session.SessionController
import app.storage.AccountStore
import com.obdavan.remote.controller.reminder.ReminderComputerNames
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import com.obdavan.remote.controller.remote.RemoteMediaProfile
import com.obdavan.remote.controller.session.LanSessionClient
import com.obdavan.remote.controller.trust.PairedHost
import discovery.DiscoveredHost
import discovery.LanDiscovery
import discovery.LanHostSession
import java.net.URI
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import lan.ControllerLanSession
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonPrimitive
import remote.crawler.Crawler
import remote.session.GestureController
import remote.session.HostRepository
import remote.session.QuickReplyPresets
import remote.session.RemoteBillingEngine
import remote.session.RemoteMediaState
import remote.session.SessionSettings
import remote.session.SwitchRequest
import rtc.RtcClient
import session.KernelSession
import session.RecoveryLog
import signal.SignalingChannel
import state.StateStore

import app.remote.ui.HostRows
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import app.remote.ui.ConnectionAttempt

import app.account.AccountSession
import app.remote.ui.expireLanSession

import android.os.SystemClock
import app.session.ConnectionNetworkSnapshot

import app.evlabex.EvlaBexController
import app.evlabex.SpanRecorder
import app.evlabex.ThrottledSpanRunner
import app.remote.actions.RemoteActionFunction
import com.obdavan.remote.controller.reminder.ReminderBackgroundSync
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.PeerConnection

import app.remote.ui.ComputerKey
import app.remote.ui.ControllerSyncContinuation
import app.remote.ui.KeyEvent
import app.remote.ui.KeyboardLayout
import app.remote.ui.PcKey
import app.remote.ui.RemoteImeNotSentException
import app.remote.ui.RemoteImeRefusedException
import app.remote.ui.Shortcut
import app.terminal.KeyInput
import app.terminal.PasteWriter
import app.terminal.TextInput
import com.obdavan.remote.controller.remote.QuickReplyPreset
import kotlinx.coroutines.channels.Channel

import android.graphics.Bitmap
import app.account.PlanCatalog
import app.account.SessionPlanLimits
import app.remote.ui.ResourceString
import app.remote.ui.VideoTiers
import app.remote.ui.listHostDirectory
import com.obdavan.remote.controller.transfer.TransferCreateRequest
import com.obdavan.remote.controller.transfer.TransferListResponse
import com.obdavan.remote.controller.transfer.TransferSessionResponse
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import remote.session.protocolJson

import app.account.CryptoCodec
import app.session.KernelBinding
import app.session.KernelRtcState
import app.session.Permit
import app.session.RemoteSessionController
import app.session.SessionTunables
import java.time.Instant
import remote.session.WebRtcFactoryProvider
import app.net.PreviewSession
import app.session.KernelSessionOps
import app.session.SessionHandle
import app.session.TerminalRequest
import app.terminal.TerminalSession
import com.obdavan.remote.controller.terminal.TerminalCommandBookStore
import java.io.File
import kotlinx.serialization.json.jsonPrimitive

import account.ConnectionRecordView
import app.account.AccountPlanResponse
import app.feedback.Invalid
import app.feedback.ProductFeedbackSubmitRequest
import app.feedback.Ready
import app.feedback.SubmitOperation
import app.feedback.envelopeOf
import app.remote.ui.ConnectionRecordsController
import app.remote.ui.ConnectionRecordsFilter
import app.remote.ui.RemoteMediaTargetSettings
import app.remote.ui.UiMessage

import android.app.Activity
import app.commerce.ActivityPaymentLauncher
import app.commerce.ReferralRepository
import app.controller.task.TaskRunner
import app.remote.ui.LabelStateHolder
import app.remote.ui.loadStatus
import app.remote.ui.redeem
import app.remote.ui.runControllerAction
import com.tencent.mm.opensdk.openapi.IWXAPI
import java.lang.ref.WeakReference
import app.evlabex.PublicSignalClient
import app.remote.ui.ReminderRelayAccess
import app.remote.ui.publicIdentity
import com.obdavan.remote.controller.reminder.ReminderInboxStore
import com.obdavan.remote.controller.reminder.ReminderNotice
import com.obdavan.remote.controller.reminder.ReminderOpenBoard
import com.obdavan.remote.controller.reminder.ReminderOpenPresentation
import com.obdavan.remote.controller.reminder.ReminderPushRegistrationV1
import com.obdavan.remote.controller.reminder.ReminderPushRuntime
import com.obdavan.remote.controller.reminder.registerReminderPushScoped
import kotlinx.coroutines.withTimeoutOrNull
import app.remote.ui.ControllerRetryCoroutine
import com.obdavan.remote.controller.reminder.ReminderRegistrationOrigin
import reminderFailureMessage
import app.remote.ui.LastFrameVault

import app.remote.ui.reminderRegistrationCoroutine

// imports h36
import account.ApiErrorException
import app.account.CapabilityPolicy
import app.account.HostBindingOffer
import com.obdavan.remote.controller.discovery.DeviceIdentityPublic
// imports h41
import app.remote.ui.activeConnection
import kotlinx.coroutines.coroutineScope

/** The app's hub: holds the controller's state and joins the screens to the session, account and settings parts. */
class ControllerViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionStore = SecureAccountSessionStore(application)

    /** The controller screen's state; each change writes a new copy (value = value.copy(…) or update {}). */
    internal val uiState = MutableStateFlow(ControllerUiState.initial())

    private val _authFailureCode = MutableStateFlow<String?>(null)

    /** The code of the last session failure that [authenticator] reported; null while none. */
    val authFailureCode: StateFlow<String?> = _authFailureCode.asStateFlow()

    /** The account API's client (phone sign-in, token refresh), at ServiceEndpoints.accountApiBase(). */
    val accountClient: AccountClient = AccountClient(ServiceEndpoints.accountApiBase()) { clientInfo() }

    /** The account session's lifecycle record beside the secure token store (PhoneSignInContinuation saves to it). */
    val authRepository = AccountStore(application, sessionStore)

    /** The account session: tokens from the secure store, checked and refreshed (by [accountClient]) under one lock. */
    val authenticator: SessionManager =
        SessionManager(authRepository, sessionStore, accountClient) { code -> _authFailureCode.value = code }

    /**
     * This client as the account API knows it: a stored instance id ("client_" and 24 letters or digits, made once),
     * the device's name and the app version. StateProvider kind 11 builds the same value; point this at it once it
     * compiles. The preferences file is a guess (the controller's settings file).
     */
    private fun clientInfo(): ClientInfo {
        val prefs = getApplication<Application>().getSharedPreferences("arc-controller-preferences-v1", Context.MODE_PRIVATE)
        val id = synchronized(this) {
            prefs.getString("client-instance-id", null)?.takeIf { Regex("^client_[A-Za-z0-9_-]{16,80}$").matches(it) }
                ?: ("client_" + (1..24).map { ALPHANUMERIC.random() }.joinToString(""))
                    .also { prefs.edit().putString("client-instance-id", it).apply() }
        }
        val model = Build.MODEL.orEmpty()
        val name = (if (model.startsWith(Build.MANUFACTURER.orEmpty(), true)) model else "${Build.MANUFACTURER} $model")
            .trim().take(64).trim().ifEmpty { "Android" }
        return ClientInfo(id, name, "1.0.38")
    }

    private val _networkState = MutableStateFlow<ControllerNetworkState?>(null)

    /** The last network state that the network monitor reported; null before the first report. */
    internal val networkState: StateFlow<ControllerNetworkState?> = _networkState.asStateFlow()

    /** Takes each distinct network state from the monitor (DeviceRefreshCoroutine.observeNetwork). */
    internal fun handleNetworkState(state: ControllerNetworkState) {
        _networkState.value = state
        // The status page names the network (the first commit's labels), the error screen knows whether there is one.
        val label = mapOf(
            "wifi" to R.string.connection_helper_024d, "ethernet" to R.string.connection_helper_024e,
            "cellular" to R.string.connection_helper_0216,
        )[state.transport]
        val name = if (!state.available) "" else label?.let { getApplication<Application>().getString(it) } ?: state.transport
        uiState.update { it.copy(networkAvailable = state.available, networkStatus = name) }
    }

    /** Key sends still in flight; each removes itself when done (ClearJobLambda kind 0). */
    @JvmField
    val pendingKeys: MutableSet<Job> = Collections.synchronizedSet(LinkedHashSet())

    // The session's running jobs; each clears its own field when it completes, unless a newer job took its place.
    @JvmField
    var retryJob: Job? = null

    @JvmField
    var captureJob3: Job? = null

    @JvmField
    var connectJob4: Job? = null

    @JvmField
    var connectJob5: Job? = null

    /** The account sync that runs while signed in (ControllerLambda kind 8 restarts it on each entry). */
    @JvmField
    var signedInJob: Job? = null

    /** Hands the captured hardware keyboard back to this device (ControllerLambda kind 9, Escape). */
    @JvmField
    var keyboardReleaseJob: Job? = null

    /** The LAN discovery run; a new one starts only when none is active (ViewModelEffects). */
    @JvmField
    var discoveryJob: Job? = null

    /** The device the user picked; cleared when its broadcast identity no longer verifies (ControllerTaskCoroutine). */
    @Volatile
    var selectedDeviceId: String? = null

    /** Picks [deviceId] as the device to connect to; ControllerTaskCoroutine drops the pick when its identity fails. */
    fun selectDevice(deviceId: String) {
        selectedDeviceId = deviceId
    }

    /**
     * The input target of the current remote session; text, keys and images started for another
     * target are dropped (RemoteInputTarget.matches). Null while no session takes input.
     */
    @Volatile
    var connectionSettings: RemoteInputTarget? = null

    /** Set while a connect or power step is being cancelled; each step's wrapper clears it when the step ends. */
    @Volatile
    var cancelled: Boolean = false

    /** Ends the current session's work: cancels its connect, retry and capture jobs and the key sends in flight. */
    fun resetSession() {
        listOfNotNull(retryJob, captureJob3, connectJob4, connectJob5).forEach { it.cancel() }
        retryJob = null
        captureJob3 = null
        connectJob4 = null
        connectJob5 = null
        synchronized(pendingKeys) { pendingKeys.toList().also { pendingKeys.clear() } }.forEach { it.cancel() }
    }

    /**
     * The paired hosts that the account still authorizes, by device id; RemoteControllerTask refills it after each
     * account refresh and SessionRestoreCoroutine adds the host of a restored session.
     */
    @JvmField
    val pairedHosts: MutableMap<String, PairedHost> = ConcurrentHashMap()

    /** Whether [hostId] is a paired host that the account authorizes. */
    fun isHostPaired(hostId: String): Boolean = pairedHosts.containsKey(hostId)

    /** The paired host [hostId]; fails when it is not (or no longer) paired. */
    suspend fun requirePairedHost(hostId: String): PairedHost =
        pairedHosts[hostId] ?: throw IllegalStateException("Host $hostId is not paired")

    /** The application context, for stores and caches that outlive a screen (StateProvider). */
    fun appContext(): Application = getApplication()

    /** Guards the session's shared fields between the UI and the session's coroutines (ViewModelEffects, ScreenshotTask). */
    @JvmField
    val lock = Any()

    /**
     * SystemClock.elapsedRealtime() of the last successful device refresh (DeviceRefreshCoroutine); 0 until one
     * succeeds. ConnectionGate blocks taps on a non-local device for 2 s after it.
     */
    @JvmField
    @Volatile
    var connectionEpoch: Long = 0L

    /** Shows [message] on the controller's status line (ControllerUiState.diagnostic). */
    fun publishStatus(message: String) {
        uiState.update { it.copy(diagnostic = message) }
    }

    // The timed notices (DelayedSendTask, ViewModelCallback): each clears its notice only while the notice with that
    // id still shows, so a newer notice keeps its own time.

    /** Hides the lag hint [id] (8 s after it shows). */
    fun onRecordRemoved(id: Long) = uiState.update { if (it.lagHint?.id == id) it.copy(lagHint = null) else it }

    /** Hides the LAN speed-ceiling notice [id] (8 s after it shows). */
    fun clearPendingDialog(id: Long) =
        uiState.update { if (it.remoteLanCeilingNotice?.id == id) it.copy(remoteLanCeilingNotice = null) else it }

    /** Hides the privacy-screen notice [id] (3 s after it shows). */
    fun clearRecordById(id: Long) =
        uiState.update { if (it.remotePrivacyNotice?.id == id) it.copy(remotePrivacyNotice = null) else it }

    /**
     * The account service (login devices, data rights, deletion); null while its configuration does not validate.
     * While it is null, each account job fails at its start (DeviceLoginHandler, AccountDeletionCoroutine).
     */
    @Volatile
    var accountService: AccountServiceClient? = newAccountService()

    /** Marks whether an app update that the user started is under way (ControllerUiState.updateInProgress). */
    fun setUpdateInProgress(inProgress: Boolean) = uiState.update { it.copy(updateInProgress = inProgress) }

    /** The phone sign-in attempt; each code request takes a new id, and a reply for an older attempt is dropped. */
    @Volatile
    var phonePairAttemptId: Long = 0L

    /** The pending phone sign-in that the SMS code completes (PhoneLoginService.sendVerificationCode); null until sent. */
    @Volatile
    var phoneLoginRequest: Codow? = null

    /** The phone number that the pending code went to. */
    @Volatile
    var phoneLoginNumber: String? = null

    /** System.currentTimeMillis() after which the sent code is no longer submitted (ten minutes after sending). */
    @Volatile
    var phoneLoginDeadlineMillis: Long = 0L

    /** The masked phone number of each account that signed in by phone (PhoneSignInContinuation's remoteClient). */
    internal val loginLocalStore = LoginLocalStore(getApplication())

    /** The phone sign-in over [accountClient]. */
    val phoneLoginService = PhoneLoginService(accountClient)

    /** Sends a sign-in code to [phoneNumber]: a new attempt (an older attempt's reply is dropped), busy until it ends. */
    fun sendPhoneLoginCode(phoneNumber: String) {
        val attempt = ++phonePairAttemptId
        uiState.update { it.copy(accountBusy = true) }
        viewModelScope.launch { ControllerUpdateCoroutine(0, attempt, phoneLoginService, phoneNumber, this@ControllerViewModel).run(this) }
    }

    /**
     * The product feedback form: posts to the account API with the signed-in session's access token; the signed-in
     * account's id keys each submission, so a result for another account never lands.
     */
    internal val productFeedback: ProductFeedbackViewModel by lazy {
        val client = ProductFeedbackClient(ServiceEndpoints.accountApiBase(), BodyReader())
        val repository = SanitizedProductFeedbackRepository(client) { authenticator.getCachedSession()?.accessToken }
        ProductFeedbackViewModel(viewModelScope, repository, TransportSubmitter(client, repository)) {
            uiState.value.accountProvider.account?.accountId
        }
    }
    /**
     * A client for the account service (account snapshot, device directory, data rights, deletion) on the account API;
     * null while its configuration does not validate (it takes https on the default port only). The OIDC issuer (the
     * API's origin + "/oidc") and the client id are guesses, as is the device access tokens' service (the same API). It is
     * the value of [accountService].
     */
    fun newAccountService(): AccountServiceClient? = runCatching {
        val api = ServiceEndpoints.accountApiBase()
        val identity = IdentityManager(getApplication())
        AccountServiceClient(
            OidcConfiguration("$api/oidc", "codow-android", null, api),
            { authenticator.getValidSession().accessToken },
            identity,
            deviceAccess = DeviceAccessClient(api, identity),
            clientInfo = { AccountDeviceClientInfo("phone", Build.VERSION.RELEASE, Build.MODEL) },
        )
    }.getOrNull()

    /**
     * The live session's host command lane: sends a command of the given type with its JSON body and returns the
     * host's JSON reply. The remote session sets it when its control channel opens and clears it when the session
     * ends; null while no session runs.
     */
    @Volatile
    var hostCommandLane: (suspend (type: String, body: JsonObject) -> JsonObject)? = null

    /** Sends the TV display command [type] (TvConnectionPoller, TvDisplayPanel); fails while no session runs. */
    suspend fun sendTvControlCommand(type: String, body: JsonObject?): JsonObject {
        val lane = hostCommandLane ?: throw IllegalStateException("tv-display-unavailable")
        return lane(type, body ?: JsonObject(emptyMap()))
    }

    /** The host's TV catalog: {devices, activeDeviceId, state} (parseTvCatalog). */
    suspend fun requestTvDisplays(): JsonObject = sendTvControlCommand("tv-list", null)

    /**
     * Shows the session on TV [deviceId], replacing [previousDeviceId] when one is active; the host answers with the
     * new catalog. The command and field names are a guess: the first commit names only "tv-list".
     */
    suspend fun showOnTvDisplay(deviceId: String, previousDeviceId: String?): JsonObject =
        sendTvControlCommand(
            "tv-start",
            JsonObject(
                listOfNotNull(
                    "deviceId" to JsonPrimitive(deviceId),
                    previousDeviceId?.let { "replaceDeviceId" to JsonPrimitive(it) },
                ).toMap(),
            ),
        )

    /** Stops showing on the active TV; the host answers with the catalog. The command name is a guess. */
    suspend fun stopTvDisplay(): JsonObject = sendTvControlCommand("tv-stop", null)

    /** Shows the saved settings from the start (ControllerPreferenceActions). */
    init { loadPreferences() }

    companion object : ControllerViewModelCompanion() {
        /** Whether connection diagnostics (SpanRecorder's timed spans of each connect) are recorded. */
        const val CONNECTION_DIAGNOSTICS_ENABLED: Boolean = true

        private val ALPHANUMERIC = ('A'..'Z') + ('a'..'z') + ('0'..'9')

        /**
         * Whether [devices] (the account directory's entries) hold [deviceId] as a device that is not revoked and has
         * exactly this key: the SHA-256 fingerprint [fingerprint] and the SPKI [spkiBase64] (DeviceFilter keeps the
         * LAN hosts that are not among them).
         */
        @JvmStatic
        fun containsIdentity(devices: List<*>, deviceId: String, fingerprint: String, spkiBase64: String): Boolean =
            devices.any {
                it is AccountDeviceDirectoryEntry && it.deviceId == deviceId && it.revokedAt == null &&
                    it.publicKeyFingerprintSha256 == fingerprint && it.publicKeySpkiBase64 == spkiBase64
            }
    }
    /**
     * The remote session that connects to a host and carries its media and input, built on first use. Its
     * connect-stage, source-switch and record sinks have no reader in the app yet, so they drop what they get.
     */
    val remoteSession: remote.session.RemoteSession by lazy {
        remote.session.RemoteSession(
            getApplication(),
            HostRepository(),
            {},
            {},
            {},
            SessionSettings(),
            SignalingChannel(),
            {},
            StateStore(),
            RemoteBillingEngine(),
            Crawler(),
            { it },
            LinkedHashMap(),
        )
    }
    /**
     * Removing login devices and the SMS verification that removal needs (LoginDevicesKt's page): it reads and writes
     * [ControllerUiState.loginDevices]. A removed account device shows the removal notice (DeviceRemovalRoute). A PC
     * opened from the device page is removable only while no listed route reaches it. Phone entry comes first while
     * the account's phone is unknown. Account deletion's verification runs the deletion again (deleteAccountVerified).
     */
    internal val deviceLoginHandler: app.remote.ui.DeviceLoginHandler = app.remote.ui.DeviceLoginHandler(
        this,
        { uiState.value.loginDevices },
        { page -> uiState.update { it.copy(loginDevices = page) } },
        { notice -> uiState.update { it.copy(accountDeviceRemoval = notice) } },
        { _, _ -> },
        { target -> uiState.value.devices.none { it.deviceId == target.deviceId && (it.connectionReady || it.publicConnectionReady) } },
        { deleteAccountVerified() },
        { uiState.value.accountMaskedPhone == null },
        { uiState.value.accountMaskedPhone },
    )

    /** Loads the account's login devices again. */
    fun refreshLoginDevices() {
        viewModelScope.launch { deviceLoginHandler.requestDeviceLogin() }
    }

    /** Opens removal of login device [deviceId] (signed in only; never the current device): confirm or verify first. */
    fun requestLoginDeviceRemoval(deviceId: String) {
        val state = uiState.value
        if (state.accountMode != "signed-in") return
        val device = state.loginDevices.list?.devices?.firstOrNull { it.deviceId == deviceId && !it.current } ?: return
        deviceLoginHandler.handleDeviceEvent(LoginDeviceTarget(device.deviceId, device.displayName, device.kind, false))
    }

    /** Removes the device that the confirm dialog names. */
    fun confirmLoginDeviceRemoval() {
        viewModelScope.launch { deviceLoginHandler.verifyDevice() }
    }

    /** Closes the confirm dialog, unless its request is under way. */
    fun dismissLoginDeviceRemoval() = deviceLoginHandler.updateState { page ->
        if (page.confirm?.busy == true) page else page.copy(confirm = null)
    }

    /** Sends the verification code (to [phone] when the sheet asks for a number). */
    fun sendLoginDeviceVerificationCode(phone: String) {
        viewModelScope.launch { deviceLoginHandler.submitPhoneNumber(phone) }
    }

    /** Submits the SMS [code] of the verification sheet. */
    fun verifyLoginDeviceCode(code: String) {
        viewModelScope.launch { deviceLoginHandler.submitVerificationCode(code) }
    }

    /** Closes the verification sheet, unless its request is under way. */
    fun dismissLoginDeviceVerification() = deviceLoginHandler.updateState { page ->
        if (page.verification?.busy == true) page else page.copy(verification = null)
    }

    /** Hides the toast [revision] once shown; a newer toast stays. */
    fun consumeLoginDevicesToast(revision: Long) = deviceLoginHandler.updateState { page ->
        if (page.toastRevision == revision) page.copy(toast = null) else page
    }

    /** Closes the notice that this device was removed from the account. */
    fun acknowledgeDeviceRemoval() = uiState.update { it.copy(accountDeviceRemoval = null) }
    /**
     * The capture handle of a phone sign-in: the new tokens serve the account requests (fetchSnapshot) until the
     * session is stored; null drops them again.
     */
    fun setCaptureHandle(tokens: OidcTokenSet?) = authenticator.cacheSession(tokens)

    /** The stored session of a phone sign-in: a new session id; it ends when the refresh token does. */
    fun buildCapabilityLabels(tokens: OidcTokenSet, accountId: String, source: LoginState): AccountSessionSecretRecord =
        SessionFactory.buildSession(
            tokens, accountId, source, "session_" + UUID.randomUUID().toString().replace("-", ""),
            tokens.refreshTokenExpiresAt,
        )

    /** Drops the pending phone sign-in (its request, number and deadline). */
    fun resetPhoneLoginState() {
        phoneLoginRequest = null
        phoneLoginNumber = null
        phoneLoginDeadlineMillis = 0L
    }

    /** Puts the phone sign-in form back to the number step. */
    fun resetPhonePairState() = uiState.update { it.copy(phoneLoginCodeStep = false, phoneLoginMaskedNumber = "") }

    internal val loginThrottle = PhoneLoginThrottle(this)

    /** Told when a sign-in is applied; none is set by default. */
    @Volatile
    var sessionObserver: AccountSessionObserver? = null

    internal val deviceRegistration = AccountDirectoryRefresh(this)

    /** Shows the signed-in account's masked phone (the login-device verification's number). */
    fun applySignedInAccount(snapshot: AccountProviderSnapshot) {
        val accountId = snapshot.account?.accountId ?: return
        uiState.update { it.copy(accountMaskedPhone = loginLocalStore.maskedPhone(accountId) ?: it.accountMaskedPhone) }
    }

    /** The account API's host, named in errors while the endpoints setting points it elsewhere. */
    val backendName: String get() = URI(ServiceEndpoints.accountApiBase()).host.orEmpty()

    /** Whether the endpoints setting (codow.endpoints.origin) replaces the account API's origin. */
    val isCustomBackend: Boolean get() = !System.getProperty(ServiceEndpoints.ORIGIN_PROPERTY).isNullOrBlank()

    /** Shows an account error on the account screen. */
    internal fun presentError(text: AccountErrorText) = uiState.update { it.copy(accountError = text.asError()) }

    /** Submits the SMS [code] of the phone sign-in: signs in with the pending request, busy until it ends. */
    fun verifyPhoneLoginCode(code: String) {
        val request = phoneLoginRequest ?: return
        val number = phoneLoginNumber ?: return
        val attempt = phonePairAttemptId
        uiState.update { it.copy(accountBusy = true, phoneVerificationCode = code) }
        viewModelScope.launch { app.remote.ui.PhoneSignInContinuation(this@ControllerViewModel, phoneLoginService).run(request, number, code, attempt) }
    }

    // The sign-out's state (clearSessionOnViewModelScope).
    /** The purchase kept across a sign-out for the account that signs in again. */
    @Volatile
    var hostState: SavedHostState? = null

    /** The running account session sync and the membership watch; the sign-out cancels both. */
    @JvmField
    var sessionJob: Job? = null

    @JvmField
    var watchJob: Job? = null

    /** Counts the sign-outs; work started under an older generation is stale. */
    @Volatile
    var generation: Long = 0L

    /** Ends the phone sign-in under way: its attempt is dropped and the form goes back to the number ([force] as given). */
    fun closePairing(force: Boolean) {
        if (!force && uiState.value.accountBusy) return
        phonePairAttemptId += 1
        resetPhoneLoginState()
        resetPhonePairState()
    }

    /** Clears the file transfer's progress. */
    fun cancelTransfer() = uiState.update { it.copy(transferProgress = ControllerUiState.initial().transferProgress) }

    /** Ends the session's work and drops the account's state from the screen. */
    fun clearSessionState() {
        resetSession()
        val initial = ControllerUiState.initial()
        uiState.update {
            it.copy(
                accountDeviceDirectory = null, loginDevices = initial.loginDevices, accountMaskedPhone = null,
                accountDataRights = null, accountDeletionStatus = null, accountError = null,
            )
        }
    }

    /** Shows the account as signed out with [notice]; the cached tokens go too. */
    fun signOut(notice: AccountNotice) {
        authenticator.cacheSession(null)
        authenticator.setCredential(null)
        uiState.update {
            it.copy(accountMode = "signed-out", accountProvider = ControllerUiState.initial().accountProvider, accountMessage = notice.getText())
        }
    }

    /** Signs the account out. */
    fun signOutAccount() {
        viewModelScope.launch { clearSessionOnViewModelScope("signed-out") }
    }

    /** LAN hosts heard by discovery, by device id; [startRemoteControl] listens for a host it does not know yet. */
    @JvmField
    val lanHosts: MutableMap<String, DiscoveredHost> = ConcurrentHashMap()

    /** This phone's signing identity, which a LAN session request carries (LanSessionClient). */
    @Volatile
    var lanIdentity: IdentityRepository = IdentityManager(getApplication())

    /** The LAN session of the connected host; null while none is bound. */
    @Volatile
    var lanSession: ControllerLanSession? = null

    /**
     * Connects to the paired LAN host [roomId] (its device id): finds it on the LAN (10 s at most), opens a session
     * with the pairing record (the trust store's, else the account's [pairedHosts]) and binds it as the input target;
     * a host not heard on the LAN is reached through the relay ([connectOverRelay]).
     * A newer connect replaces one still under way.
     */
    fun startRemoteControl(roomId: String) {
        connectJob4?.cancel()
        val token = newConnectToken(roomId)
        connectJob4 = viewModelScope.launch { connectLanHost(roomId, token) }
    }

    /** Ends the current session and connects to [hostId] instead. */
    fun switchDevice(hostId: String) {
        resetSession()
        connectionSettings = null
        lanSession = null
        selectDevice(hostId)
        startRemoteControl(hostId)
    }

    /**
     * Confirms that the account authorizes host [hostId] (its [pairedHosts] entry, which each account refresh fills);
     * fails with "account-host-authorization-rejected" when it does not.
     */
    suspend fun authorizeAccountHost(hostId: String) {
        if (!isHostPaired(hostId)) throw IllegalStateException("account-host-authorization-rejected")
    }

    /** Keeps the code of a failed host authorization (ConnectionErrors) as the last [authFailureCode]. */
    fun handleAuthError(error: Throwable) {
        _authFailureCode.value = ConnectionErrors.fromThrowable(error)
    }

    /** Writes the connect step's status line [text] to the log while connection diagnostics are on. */
    fun reportDiagnostic(text: String) {
        if (CONNECTION_DIAGNOSTICS_ENABLED && text.isNotEmpty()) Log.i("ArcController", text)
    }

    private suspend fun connectLanHost(hostId: String, token: ConnectionOperationToken) {
        uiState.update {
            it.copy(connectionTargetId = hostId, busyDeviceId = hostId, connectionFailed = false, connectionStatusText = "正在连接")
        }
        try {
            // The local trust store's record first, else the account's authorization of the host.
            val paired = PairedHostRepository(getApplication()).findHost(hostId) ?: pairedHosts[hostId]
                ?: throw IllegalStateException("Host $hostId is not paired")
            val host = (if (isHostOnline(hostId)) lanHosts[hostId] else null)
                ?: return connectOverRelay(hostId, token, SystemClock.elapsedRealtime())
            val session = LanSessionClient(lanIdentity).openLanSession(host, paired)
            lanSession = session
            connectionSettings = RemoteInputTarget(session, session.hostDeviceId)
            uiState.update {
                it.copy(
                    connectionTargetId = null, busyDeviceId = null, liveSessionHostId = session.hostDeviceId,
                    liveSessionTransport = "lan", liveSessionExpiresAt = session.expiresAt, connectionStatusText = "已连接",
                )
            }
            startLanVideo(session)
        } catch (e: Throwable) {
            // A discovery timeout is a failure; any other cancellation (a newer connect) ends quietly.
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            Log.w("ArcController", "LAN connect failed", e)
            if (remoteTakenOver(hostId, e)) return
            pendingConnect = token
            uiState.update {
                it.copy(
                    connectionTargetId = null, busyDeviceId = null, connectionFailed = true,
                    connectionFailure = ConnectionErrors.fromThrowable(e),
                    connectionStatusText = "暂时无法连接，请确认电脑在线后重试",
                )
            }
        }
    }
    /**
     * Marks the remote frame rate as chosen and shows the stored high rate (the settings store writes the
     * frame-rate selector flag with the preferences); false when the store cannot be read.
     */
    fun persistFrameRateChoice(): Boolean {
        val high = runCatching { ControllerSettingsStore(appContext()).loadFrameRateHigh() }.getOrElse { return false }
        uiState.update { it.copy(remoteFrameRateChosen = true, remoteHighFrameRate = high) }
        return true
    }

    /** Whether a capture is shown now (the remote session holds an active capture). */
    val captureActive: Boolean get() = remoteSession.activeCapture != null

    /** The session that reconnects go through (vm.session = vm.remoteSession). */
    val activeSession: remote.session.RemoteSession get() = remoteSession

    /**
     * One reconnect attempt (ControllerTaskLambda kind 0): connects again to the live host and waits for the connect,
     * at most 20 s (a guess); throws when it fails or times out.
     */
    internal suspend fun runWithTimeout() = awaitSecureRoute()
    /** Stops the session's remote video before it is released or switched (ControllerCoroutine, SwitchSourceCoroutine); a guess: the video connect under way ends, the session stays. */
    fun stopSession() = stopMediaPlayback()

    /** The generation of the connection session now shown; work started under another one is stale. */
    val lastUpdateTime: Long get() = uiState.value.connectionSessionGeneration

    /** The kernel session of the live connection (remoteSession.session); null while none runs. */
    val activeConnection: SessionController? get() = remoteSession.session

    /** The controller header's mode line; ControllerCoroutine sets it to [controllerHeaderTitle] when a video track arrives. */
    @Volatile
    var currentMode: String = ""

    /** The controller header's title: the live host's name, blank while none runs (a guess). */
    fun controllerHeaderTitle(): String = activeHostName().orEmpty()

    /** Shows the remote session's current source and transport in the controller state (a guess from the name). */
    fun syncCurrentSession() {
        val media = remoteSession.mediaState.value
        uiState.update { it.copy(activeRemoteSourceId = media.source?.id ?: it.activeRemoteSourceId, liveSessionTransport = media.transport ?: it.liveSessionTransport) }
    }

    /** A newer session took over while a capture runs: the controller state follows the session again. */
    fun reconcileSession() = syncCurrentSession()

    /** The media profile of a new LAN picture (SwitchSourceCoroutine): the live host's picked tier and rate ([streamProfile]). */
    fun buildMediaProfile(): RemoteMediaProfile = streamProfile(uiState.value.liveSessionHostId ?: lanSession?.hostDeviceId, false)

    /** Whether [deviceId]'s picture can be shown from [state]: a guess, the session is connected and its source is available. */
    @Suppress("UNUSED_PARAMETER")
    fun isDeviceAccessible(deviceId: String, state: RemoteMediaState): Boolean = state.connected && !state.sourceUnavailable

    /** The traffic route status after a switch: the session's transport, else "public" or "lan" (a guess). */
    fun resolveDeviceId(isPublic: Boolean): String = remoteSession.mediaState.value.transport ?: if (isPublic) "public" else "lan"

    /**
     * Restarts the public media on [source] when the session can't switch in place (SwitchSourceCoroutine): a guess, the
     * switch goes through the remote session again; returns the host's public sources (null when none) and the source
     * now active (null when the old one closed). [onStage] is called once the switch has been sent.
     */
    suspend fun restartPublicMedia(
        deviceId: String,
        source: RemoteCaptureSource,
        reuseCurrent: Boolean,
        onStage: () -> Unit,
    ): Pair<List<RemoteCaptureSource>?, RemoteCaptureSource?> = refreshSources(deviceId, source, reuseCurrent, onStage)

    /** After a successful switch the controller is live again: a guess, the last connect failure is cleared. */
    fun clearWakeState() = uiState.update { it.copy(connectionFailed = false, connectionFailureKind = null, connectionFailureDetail = null) }

    /**
     * Switches the live session's picture to [source] (the suspend function SelectCaptureSourceContinuation resumes):
     * through the public session when its transport is public, else through the LAN session; traced as one switch.
     * Guesses: no operation token, no stage report, the previous source is kept in the list. The coroutine's last
     * argument is the id that a finished switch marks active, so it is [source]'s.
     */
    suspend fun selectCaptureSource(source: RemoteCaptureSource) {
        val state = uiState.value
        val hostId = state.liveSessionHostId ?: return
        val isPublic = (remoteSession.mediaState.value.transport ?: state.liveSessionTransport) == "public"
        app.remote.ui.SwitchSourceCoroutine(
            null, false, this, isPublic, source, android.os.SystemClock.elapsedRealtime(), hostId,
            SwitchRequest(UUID.randomUUID().toString()), false, lanSession,
            lastUpdateTime, source.id,
        )
    }
    /** The desktop sound switch (settings): shown at once, and handed to the kernel session in progress, if any. */
    fun setRemoteSoundEnabled(enabled: Boolean) {
        uiState.update { it.copy(remoteSoundEnabled = enabled) }
        (remoteSession.session?.media ?: kernelSoundMedia())?.setSoundWanted(enabled)
    }
    /** The account the account screen acts on (AccountDeletionCoroutine applies its outcome only while it stays). */
    fun activeTargetId(): String? = uiState.value.accountProvider.account?.accountId

    /** The confirmation ("DELETE") of the deletion that waits on the SMS verification; null while none. */
    private var pendingDeletionConfirmation: String? = null

    /**
     * Requests deletion of the signed-in account, [confirmation] being the typed "DELETE". When the server asks for
     * re-authentication the verification sheet opens; its success runs [deleteAccountVerified].
     */
    fun requestAccountDeletion(confirmation: String) {
        val target = activeTargetId() ?: return
        if (uiState.value.accountDeletionBusy) return
        pendingDeletionConfirmation = confirmation
        viewModelScope.launch { app.remote.ui.AccountDeletionCoroutine(this@ControllerViewModel, false, confirmation, target).invoke(this) }
    }

    /** The deletion again, once the phone verification passed: this time with the device's authentication. */
    private suspend fun deleteAccountVerified() {
        val confirmation = pendingDeletionConfirmation ?: return
        val target = activeTargetId() ?: return
        kotlinx.coroutines.coroutineScope { app.remote.ui.AccountDeletionCoroutine(this@ControllerViewModel, true, confirmation, target).invoke(this) }
    }
    /** The membership checkout's tickets: a run (runControllerAction) holds one, and each new issue retires the older. */
    internal val checkoutTickets = TicketIssuer()

    /** Whether [ticket] is still the newest checkout ticket, for the signed-in account. */
    internal fun isCurrentTicket(ticket: Ticket): Boolean {
        val accountId = uiState.value.accountProvider.account?.accountId ?: return false
        return checkoutTickets.isTicketValid(ticket, accountId)
    }

    /** The running checkout (runControllerAction); only the current ticket's run clears it. */
    var connectJob: Job? = null

    /** WeChat Pay for the checkout; nothing sets it yet (no WeChat app id is configured in the tree). */
    internal var cacheWriter: WeChatPayLauncher? = null

    /** Alipay for the checkout; nothing sets it yet: the payment sheet's activity should (ActivityPaymentLauncher). */
    internal var alipayPayment: PaymentLauncher? = null

    /**
     * The commerce side of the account session: a 401 fetches a fresh account token, and an account stop code that
     * a commerce response carries goes to [onSessionEnded].
     */
    internal fun provider(onSessionEnded: suspend (String) -> Unit): SessionTokenManager =
        SessionTokenManager({ authenticator.refreshSession().accessToken }, onSessionEnded)

    /** The commerce service ended the account's session ([code]): the membership state it showed is dropped. */
    internal fun refreshAccountSnapshot(@Suppress("UNUSED_PARAMETER") code: String) =
        uiState.update { it.copy(commerce = MobileCommercePresentation.idle()) }

    /** The account session ends here too, with the commerce service's [code] (the sign-in screen reads it). */
    internal suspend fun refreshAuthState(code: String) = authenticator.checkSession(code)

    /**
     * Reloads the membership state: catalog and entitlement from the commerce service (CommerceEndpointFactory's
     * origin, with the account's token) into commerce, membershipCatalog and the purchase sheet. Without a
     * configured origin commerce shows unavailable; a failure shows as its commerce error.
     */
    fun refreshAll() {
        viewModelScope.launch {
            val endpoint = runCatching { app.commerce.CommerceEndpointFactory.create() }.getOrNull()
            val commerce =
                if (endpoint == null) {
                    MobileCommercePresentation.unavailable()
                } else {
                    try {
                        val session = provider { refreshAccountSnapshot(it); refreshAuthState(it) }
                        val client = CommerceClient(endpoint, { authenticator.getValidSession().accessToken }, session)
                        val snapshot = client.fetchCatalogAndEntitlement { products -> uiState.update { it.copy(membershipCatalog = products) } }
                        MobileCommercePresentation.fromSnapshot(snapshot)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        MobileCommercePresentation.fromError(e)
                    }
                }
            uiState.update { it.copy(commerce = commerce, mobilePurchase = it.mobilePurchase.withCommerce(commerce)) }
        }
    }

    /**
     * Reloads the account's subscriptions (all channels, then whether a purchase may start) from the commerce
     * service into subscriptions. The app id that the requests name is this package's (a guess); a failure keeps
     * the list and marks it FAILED.
     */
    fun refreshSubscriptions() {
        viewModelScope.launch {
            val endpoint = runCatching { app.commerce.CommerceEndpointFactory.create() }.getOrNull()
            val subscriptions =
                if (endpoint == null) {
                    MobileSubscriptionPresentation.unavailable()
                } else {
                    try {
                        val configuration = CommerceConfiguration(endpoint.code, getApplication<Application>().packageName, "android")
                        val session = provider { refreshAccountSnapshot(it); refreshAuthState(it) }
                        val repository = SubscriptionRepository(configuration, { authenticator.getValidSession().accessToken }, session)
                        SubscriptionStateMapper.toScreenState(repository.fetchSubscriptionStatus())
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        uiState.value.subscriptions.copy(phase = CommercePhase.FAILED)
                    }
                }
            uiState.update { it.copy(subscriptions = subscriptions) }
        }
    }
    /** The live session's WebRTC side as the network recovery (RemoteCoroutine kind 3) reads it. */
    val rtcClient = RtcClient()

    /** The kernel session of the live host, when it runs through the broker; null while none. */
    @Volatile
    var kernelSession: KernelSession? = null

    /** The network recovery's steps in this run. */
    val recoveryLog: RecoveryLog = app.remote.ui.newRecoveryLog()
    /**
     * Starts the video of the bound LAN [session] in [remoteSession]: the host's primary screen at the default
     * media profile becomes the active source. A newer connect replaces it; a failure shows in remoteSession.mediaState.
     */
    private fun startLanVideo(session: ControllerLanSession) {
        val source = remoteSession.primaryScreenSource()
        uiState.update { it.copy(remoteSources = listOf(source), activeRemoteSourceId = source.id) }
        connectJob5?.cancel()
        connectJob5 = viewModelScope.launch {
            try {
                // The older picture ends first (its peer closed, the generation moved on, its LAN session released on
                // the host): its peer's late callbacks, which the host's drop of it brings, would else end this connect.
                remoteSession.disconnect("CONNECTING", null)
                remoteSession.applyConfig(session, source, streamProfile(session.hostDeviceId, false), false)
                onSessionBound()
                // The host's displays and windows, for the tools' list and the display row (the relay's come with its connect).
                loadMediaList(session.hostDeviceId, false)
            } catch (e: Throwable) {
                if (e is CancellationException && e !is TimeoutCancellationException) throw e
                Log.w("ArcController", "LAN video did not start", e)
            }
        }
    }

    // DeviceRefreshCoroutine's background tasks.
    /** The start's account step: the account shows as signed in while the stored session is still valid. */
    suspend fun bootstrap() = restoreSession()

    /** The default network's reachability as a flow source (DeviceRefreshCoroutine.observeNetwork). */
    internal val networkMonitor = NetworkStateMonitor(application)

    /** The LAN hosts that discovery hears; each heard host lands in [lanHosts] and [hostLastSeen]. */
    val hostSession = LanHostSession(LanDiscovery(application))

    /** When each LAN host was last heard (epoch ms), by device id; hosts silent for 7 s are pruned. */
    @JvmField
    val hostLastSeen: MutableMap<String, Long> = ConcurrentHashMap()

    // Each host that a refresh hears lands in lanHosts, where startRemoteControl looks first (RemoteConnectCoroutine
    // refreshes before it connects).
    init {
        viewModelScope.launch { app.remote.ui.DeviceRefreshCoroutine(this@ControllerViewModel).collectHostEvents() }
        viewModelScope.launch { app.remote.ui.DeviceRefreshCoroutine(this@ControllerViewModel).observeNetwork() }
    }

    /** The device refresh under way; it clears itself when done. */
    @JvmField
    var backgroundJob: Job? = null

    /** The presence heartbeat loop. */
    @JvmField
    var heartbeatJob: Job? = null

    /** Whether the app is in the foreground; the heartbeat and binding checks run only then. */
    @Volatile
    var isForeground: Boolean = true

    /** Set while the user waits on a device refresh, so its result shows (ControllerUiState.deviceRefreshStatus). */
    @Volatile
    var isPaused: Boolean = false

    /** Whether a connect is under way. */
    val isConnecting: Boolean get() = connectJob4?.isActive == true

    /** The polling and retry delays of the remote connect; a disconnect resets them. */
    val retryBackoff = RetryBackoff()

    internal fun presenceReporter() = PresenceReporter(this)

    /** Stops the remote video. */
    fun stopMediaPlayback() {
        connectJob5?.cancel()
        connectJob5 = null
    }

    /** Ends the remote session with the host (its media slot is released). */
    suspend fun closeRemoteConnection() {
        remoteSession.disconnect("DISCONNECTED", null)
    }

    /** Drops the bound session: input goes nowhere until the next connect. */
    fun clearPairing() {
        connectionSettings = null
        lanSession = null
    }

    /** The host label: the live LAN host's name while [connected], else blank. */
    fun defaultHostLabel(connected: Boolean): String = if (connected) lanSession?.hostDisplayName.orEmpty() else ""

    /** Reads the account's device directory again (the account state and this device's binding). */
    suspend fun refreshAccountAndDevice() = deviceRegistration.refresh()

    /** Checks this device's account binding by reading the directory ([force] as given: each check reads). */
    suspend fun checkBinding(force: Boolean) = runRefresh()

    /** Connects to the picked device, if any. */
    fun autoConnect() {
        selectedDeviceId?.let { startRemoteControl(it) }
    }

    /** Shows that this device was removed from the account. */
    fun onDeviceRemoved(notice: AccountDeviceRemovalNotice?) = uiState.update { it.copy(accountDeviceRemoval = notice) }

    /** The live host's name (the LAN session's, else the list's, as a relay session has none); null while no session runs. */
    fun activeHostName(): String? = uiState.value.liveSessionHostId?.let { id ->
        lanSession?.hostDisplayName ?: uiState.value.devices.firstOrNull { it.deviceId == id }?.let { it.alias ?: it.displayName } ?: id
    }

    /** Whether a session takes input. */
    fun isRemoteSessionActive(): Boolean = connectionSettings != null

    /** The account's computer names last written to [computerNames] (PairedHostCollector); empty until then. */
    @Volatile
    var hostCache: Map<String, String> = emptyMap()

    /** The computer names that reminder notifications show (ReminderSystemNotifier reads the same store). */
    val computerNames by lazy { ReminderComputerNames(application) }

    // While signed in, each account directory's computer names go to the reminders' store.
    init {
        viewModelScope.launch { uiState.collect(app.remote.ui.PairedHostCollector(this@ControllerViewModel, this)) }
    }

    /** Drops the connect under way and its pending target (the controller screen's dispose, DisposeAction kind 1). */
    fun cancelPendingConnect() {
        connectJob4?.cancel()
        connectJob4 = null
        uiState.update { it.copy(connectionTargetId = null, busyDeviceId = null) }
    }
    // The controller screen's ON_PAUSE (LifecycleStateObserver stage 0) runs these three in order.
    /** The app left the foreground: the heartbeat and binding checks stop ([isForeground]). A guess from the name. */
    fun pauseSession() {
        isForeground = false
    }

    /** Keys held on the host are released at once, so none stays down while the app is paused (guess). */
    fun pauseInput() {
        if (!isRemoteSessionActive()) return
        viewModelScope.launch {
            runCatching { remoteSession.releaseKeysUrgently() }
                .onFailure { Log.w("ArcController", "remote key release failed", it) }
        }
    }

    /** Stops the device refresh under way ([backgroundJob]); the next refresh starts it again (guess). */
    fun pauseUpdates() {
        backgroundJob?.cancel()
        backgroundJob = null
    }
    /** The remembered default frame rate (remote settings' list); shown once the preferences are saved. */
    fun setPreferredFps(fps: Int) {
        val saved = savePreferences(uiState.value.preferences.copy(preferredFps = fps)) ?: return
        uiState.update { it.copy(preferences = saved) }
        applyStreamProfile()
    }

    /** Whether the remote keyboard opens by itself (remote settings); shown once the preferences are saved. */
    fun setAutoShowRemoteKeyboard(enabled: Boolean) {
        val saved = savePreferences(uiState.value.preferences.copy(autoShowRemoteKeyboard = enabled)) ?: return
        uiState.update { it.copy(preferences = saved) }
    }

    /** Shows the magic buttons with the keyboard (remote settings). Kept for this run only: no store holds it yet. */
    fun setMagicButtonsWithKeyboard(enabled: Boolean) {
        uiState.update { it.copy(magicPreferences = it.magicPreferences.copy(magicButtonsWithKeyboard = enabled)) }
    }

    /** Forgets how often each magic button was used (remote settings), so their order starts afresh. */
    fun clearMagicButtonUsage() {
        uiState.update { it.copy(magicPreferences = it.magicPreferences.copy(magicButtonUsage = emptyMap())) }
    }

    /** The remote settings' toggles of the live view (last frame on connect, fit windows, privacy screen). */
    fun setShowLastFrameOnConnect(enabled: Boolean) {
        uiState.update { it.copy(showLastFrameOnConnect = enabled) }
    }

    fun setFitApplicationWindows(enabled: Boolean) {
        uiState.update { it.copy(fitApplicationWindows = enabled) }
    }

    fun setPrivacyScreenEnabled(enabled: Boolean) {
        uiState.update { it.copy(privacyScreenEnabled = enabled) }
    }

    /** The modifier and key states held for the live session (ViewModelEffects' clearDevicesEffect clears them). */
    val deviceRegistry: Lazy<ComputerRegistry> =
        lazy { ComputerRegistry(PlatformType.WINDOWS) { null } }

    /**
     * The id of the reminder check (SessionValidityCheck) that is current: an older check meets another value and
     * stops; it runs only while [captureActive]. Guess: nothing sets it yet.
     */
    @Volatile
    var lastXTime: Long = 0L

    /** Posts the reminder notifications (the same notifier the reminder workers use). */
    val notifier by lazy { com.obdavan.remote.controller.reminder.ReminderSystemNotifier(appContext()) }

    /**
     * SetupSuspendLambda: a callback for the connection operation [token] names applies only while the token still
     * matches the pending attempt (retryBackoff); then the device [text] names is picked. What it settles is a guess.
     */
    fun verifyPendingRequest(token: ConnectionOperationToken, text: String) {
        if (retryBackoff.matchesToken(token, text)) selectDevice(text)
    }
    /** The LAN discovery that LanDiscoveryContinuation kind 0 runs. */
    val lanDiscovery: LanDiscovery get() = LanDiscovery(getApplication())

    /** Holder of the stale-work [generation] that a discovery run compares with its start value: the view model. */
    val analyticsSink: ControllerViewModel get() = this

    /** A host that discovery heard: it lands in [lanHosts], stamped in [hostLastSeen]. */
    fun onHelloAck(host: DiscoveredHost) {
        val id = host.payload.identity.deviceId
        lanHosts[id] = host
        hostLastSeen[id] = System.currentTimeMillis()
        publishDevices()
    }

    /** Drops the LAN hosts silent for 7 s (as hostLastSeen says); run when discovery logs (a guess at the moment). */
    fun onOutdatedDevicesUpdated() {
        val cutoff = System.currentTimeMillis() - 7000L
        if (hostLastSeen.entries.removeIf { (id, seen) -> (seen < cutoff).also { if (it) lanHosts.remove(id) } }) publishDevices()
    }
    // The remote power flow of the live session: the host offers its actions (power.availability); an action
    // that the user has not authorized asks first ("authorize", then a reconnect that carries the grant); else the
    // host prepares it (power.prepare), the user confirms before the prepare expires ("confirm"), and the commit
    // (power.commit) settles it; an unclear outcome ("unknown") is asked for again (power.status).

    /**
     * The PC that a power request goes to now (selectedPowerTarget): the live session's host, named as the device
     * list names it. Guesses: the owner context is the signed-in account, the binding the session generation, and a
     * LAN session has no source epoch (0).
     */
    fun currentPowerTarget(): RemotePowerTarget? {
        val state = uiState.value
        val hostId = state.liveSessionHostId ?: return null
        val name = state.devices.firstOrNull { it.deviceId == hostId }?.displayName ?: lanSession?.hostDisplayName ?: hostId
        return RemotePowerTarget(
            hostId, name, state.accountProvider.account?.accountId.orEmpty(), state.connectionSessionGeneration.toString(),
            state.activeRemoteSourceId.orEmpty(), 0L,
        )
    }

    /** The host id of the live session, which a result started for another session no longer matches; null while none. */
    fun currentSessionId(): String? = uiState.value.liveSessionHostId

    /** The power request under way: (target, action, operation id); null while none (ControllerCoroutine2: pendingPowerCommand). */
    @Volatile
    var pendingPowerRequest: Triple<RemotePowerTarget, String, String>? = null

    /** The prepared request's outcome: its prepare token until the user confirms it; null when there is nothing to confirm. */
    @Volatile
    var pendingPowerOutcome: String? = null

    /** System.currentTimeMillis() at which the prepared request expires; a later confirmation asks for the status. */
    @Volatile
    var idleSince: Long = 0L

    /** The power authorization that the user just granted: (host id, RemotePowerActions key); the host's next session takes it. */
    @Volatile
    var activeSourceSelection: Pair<String, String>? = null

    /** The host and the view that the reconnect after an authorization opens. */
    @Volatile
    var remoteNotifier: Pair<String, ConnectionView>? = null

    /** Sends the power request [type] for [action] to the live host over the session's command lane; checks the reply. */
    suspend fun sendPowerCommand(
        type: String, target: RemotePowerTarget, action: String, operationId: String, prepareToken: String?,
    ): RemotePowerResult = fetchState(type, target, action, operationId, prepareToken)

    /** Asks the live host which power actions it offers now (power.availability) and shows them. */
    suspend fun loadRemotePowerActions() {
        val lane = hostCommandLane ?: return
        val actions = runCatching {
            RemotePowerParser.parseAvailability(hostReply(lane("power.availability", PowerRequests.buildAvailabilityRequest()))).actions
        }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: return
        uiState.update { it.copy(remotePower = it.remotePower.copy(availableActions = actions)) }
    }

    /**
     * Starts [action] on host [hostId] (the power sheet's choice): only for the live host, when the host offers the
     * action and no other one is under way (idle, done or error). Each start takes a new operation id. Without the
     * user's authorization the sheet asks for it ("authorize"); else the host prepares the action ([runRemotePower]).
     */
    suspend fun runPowerAction(hostId: String, action: String) {
        val target = currentPowerTarget()?.takeIf { it.hostId == hostId } ?: return
        if (uiState.value.remotePower.availableActions.isEmpty()) loadRemotePowerActions()
        val power = uiState.value.remotePower
        if (action !in power.availableActions || power.phase !in setOf("idle", "done", "error")) return
        val operationId = UUID.randomUUID().toString()
        pendingPowerRequest = Triple(target, action, operationId)
        pendingPowerOutcome = null
        if (app.remote.ui.RemotePowerActions.authorizationKey(action) !in uiState.value.authorizedPowerActions) {
            uiState.update { it.copy(remotePower = power.copy(phase = "authorize", action = action, pcId = target.hostId)) }
            return
        }
        uiState.update { it.copy(remotePower = power.copy(phase = "preparing", action = action, pcId = target.hostId, notice = null)) }
        runRemotePower(operationId, target, power, action)
    }

    /**
     * Asks the host to prepare [action] (power.prepare); a prepared request waits for the user's confirmation
     * ("confirm") until it expires, any other answer settles it. [powerState] is the sheet's state before "preparing".
     */
    suspend fun runRemotePower(operationId: String, target: RemotePowerTarget, powerState: RemotePowerUiState, action: String) {
        val result = runCatching { sendPowerCommand("power.prepare", target, action, operationId, null) }
        (result.exceptionOrNull() as? CancellationException)?.let { throw it }
        if (pendingPowerRequest != Triple(target, action, operationId) || uiState.value.remotePower.phase != "preparing") return
        val asked = powerState.copy(action = action, pcId = target.hostId, hostName = target.name, notice = null)
        val prepared = result.getOrNull()
        if (prepared?.state == "prepared") {
            pendingPowerOutcome = prepared.token
            idleSince = prepared.expiresAt ?: 0L
            uiState.update { it.copy(remotePower = asked.copy(phase = "confirm")) }
        } else {
            showPowerOutcome(target, asked, prepared)
        }
    }

    /** Sends the confirmed commit (power.commit with the prepare [token]); RemoteActionFunction kind 8 starts it. */
    suspend fun confirmPower(
        target: RemotePowerTarget, action: String, operationId: String, power: RemotePowerUiState, token: String,
    ) {
        val result = runCatching { sendPowerCommand("power.commit", target, action, operationId, token) }
        (result.exceptionOrNull() as? CancellationException)?.let { throw it }
        // A stale reply must not overwrite newer state: it lands only while this request is still the one sending.
        if (pendingPowerRequest == Triple(target, action, operationId) && uiState.value.remotePower.phase == "sending") {
            showPowerOutcome(target, power, result.getOrNull())
        }
    }

    /** Asks the host how the request ended (power.status) while the sheet shows "unknown" (RemoteActionFunction kind 2). */
    suspend fun requestRemoteAuthorization(target: RemotePowerTarget, action: String, operationId: String) {
        val result = runCatching { sendPowerCommand("power.status", target, action, operationId, null) }
        (result.exceptionOrNull() as? CancellationException)?.let { throw it }
        if (pendingPowerRequest == Triple(target, action, operationId) && uiState.value.remotePower.phase == "unknown") {
            showPowerOutcome(target, uiState.value.remotePower, result.getOrNull())
        }
    }

    /**
     * Shows the host's answer: accepted is done, rejected or cancelled is an error, anything else (no answer, still
     * dispatching) is unknown; so is any answer once the sheet's target is no longer the live host.
     */
    private fun showPowerOutcome(target: RemotePowerTarget, power: RemotePowerUiState, result: RemotePowerResult?) {
        val phase = if (target != currentPowerTarget()) "unknown" else when (result?.state) {
            "accepted" -> "done"
            "rejected", "cancelled" -> "error"
            else -> "unknown"
        }
        val notice = when (phase) {
            "done" -> ResourceText(2131690065)
            "error" -> ResourceText(2131690075)
            else -> ResourceText(2131690085)
        }
        uiState.update { it.copy(remotePower = power.copy(phase = phase, notice = notice)) }
    }

    /** Asks for the outcome of an unclear power request, or for the authorization that the status query needs. */
    fun queryRemotePowerStatus() {
        app.remote.actions.RemoteActionFunction(0, this, ControllerViewModel::class.java, "queryRemotePowerStatus", "queryRemotePowerStatus()V", 0, 2).invoke()
    }

    /** The sheet's confirm button: authorizes, reconnects or commits, by the power phase (RemoteActionFunction kind 8). */
    fun confirmRemotePower() {
        app.remote.actions.RemoteActionFunction(this, 8).invoke()
    }

    /**
     * Connects to [hostId] again ([force]: even while it is the live host), then hands the new session the power
     * authorization the user granted for it and opens the view that [remoteNotifier] names.
     */
    fun connectToHost(hostId: String, force: Boolean) {
        if (force || uiState.value.liveSessionHostId != hostId) switchDevice(hostId)
        val connect = connectJob4
        viewModelScope.launch {
            connect?.join()
            // The new session is bound once its picture has started (startLanVideo binds its command lane).
            connectJob5?.join()
            if (uiState.value.liveSessionHostId != hostId || uiState.value.connectionFailed) return@launch
            activeSourceSelection?.takeIf { it.first == hostId }?.let { (_, key) ->
                activeSourceSelection = null
                uiState.update { it.copy(authorizedPowerActions = it.authorizedPowerActions + key) }
            }
            remoteNotifier?.takeIf { it.first == hostId }?.let { (_, view) ->
                remoteNotifier = null
                uiState.update { it.copy(activeView = view) }
            }
        }
    }

    /** Connects again to the host of the live session (or the one last picked). */
    fun retryRemoteConnectionRecovery() {
        val hostId = uiState.value.liveSessionHostId ?: selectedDeviceId ?: return
        switchDevice(hostId)
    }

    /** Switches to the queued device [hostId] (RemoteActionFunction kind 28). */
    fun selectTargetDevice(hostId: String) = switchDevice(hostId)

    /** The remote session's pointer-hold controller (pointerGestures): one held press at a time. */
    internal fun pointerController(): GestureController = pointerGestures

    /** Cancels the held press, so its button is not released as a click. */
    fun cancelRemotePointerHold() {
        pointerController().activeHold?.cancelled = true
    }

    /** Keeps the host's input lease alive while a PC key is held. */
    suspend fun sendKeyboardHeartbeat() = remoteSession.sendKeyboardHeartbeat()

    /** Lifts every PC key that the host still holds down. */
    suspend fun sendKeyRelease() = remoteSession.releaseKeys()

    /** Loads the signed-in account's device directory again; a failure leaves the last one shown. */
    suspend fun runRefresh() {
        runCatching { deviceRegistration.refresh() }.onFailure { if (it is CancellationException) throw it }
    }

    /**
     * Starts LAN discovery (hosts land in [lanHosts]) unless a run is active, and returns the run. A guess: the first
     * commit names this member launchTask only.
     */
    fun launchTask(): Job = discoveryJob?.takeIf { it.isActive } ?: viewModelScope.launch {
        app.remote.ui.LanDiscoveryContinuation(0, this@ControllerViewModel, generation).run()
    }.also { discoveryJob = it }

    /** Loads the login devices again. A guess: the first commit names this member launchTask2 only. */
    fun launchTask2() = refreshLoginDevices()

    /** The live remote session under the name its job callers use (appStatus = remoteSession). */
    val appStatus: remote.session.RemoteSession get() = remoteSession
    /** The remote session as the input handlers name it (PointerMoveCoroutine, TouchpadListener): [remoteSession]. */
    val session: remote.session.RemoteSession get() = remoteSession

    /**
     * The text sync of the open remote editor (SyncEngine), released by DisposableAction2 when the editor leaves;
     * null while no editor syncs. Nothing in the build sets it yet: the editor that builds its SyncEngine should.
     */
    @Volatile
    var imeSync: app.remote.ui.SyncEngine? = null

    /** Releases [ime] as the editor's sync when its editor leaves; a newer editor's sync stays. */
    fun releaseCapture(ime: app.remote.ui.SyncEngine) {
        if (imeSync === ime) imeSync = null
    }

    /**
     * Whether the text typed so far has reached the host, so that a pointer press lands after it: the editor's
     * sync is drained (composing text included) first. True while no editor syncs. Draining is a guess from
     * SyncEngine's members, as in launchPanelEffect.
     */
    suspend fun confirmImePointerBoundary(): Boolean = imeSync?.drain(true, false) ?: true

    /**
     * Runs [send] on the remote session for the current input target, as one of the [pendingKeys] sends; null
     * (nothing sent) while no session takes input. Input of a target that was replaced before the send starts is
     * dropped; a failed send is logged.
     */
    private fun launchInput(send: suspend remote.session.RemoteSession.() -> Unit): Job? {
        val target = connectionSettings ?: return null
        val job = viewModelScope.launch {
            if (!target.matches(connectionSettings)) return@launch
            try {
                remoteSession.send()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("ArcController", "remote input failed", e)
            }
        }
        pendingKeys.add(job)
        job.invokeOnCompletion { pendingKeys.remove(job) }
        return job
    }

    /** The pointer moves and the taps still in flight; a drag drops them ([prepareForDrag], [finishPendingGestures]). */
    private val pointerMoves: MutableSet<Job> = Collections.synchronizedSet(LinkedHashSet())
    private val touchGestures: MutableSet<Job> = Collections.synchronizedSet(LinkedHashSet())

    private fun track(jobs: MutableSet<Job>, job: Job?) {
        job ?: return
        jobs.add(job)
        job.invokeOnCompletion { jobs.remove(job) }
    }

    /** Types [text] on the host (RemoteSession.sendText); false when it is empty or no session takes input. */
    fun sendText(text: String): Boolean = text.isNotEmpty() && launchInput { sendText(text) } != null

    /** Sends the editor or shortcut action [action] (RemoteSession.sendShortcut) while a session takes input. */
    fun sendActionIfAllowed(action: String) {
        launchInput { sendShortcut(action) }
    }

    /** Moves the remote pointer to the normalized point ([x], [y]) (PointerMoveCoroutine kind 0). */
    fun sendPointerMove(x: Double, y: Double) {
        track(pointerMoves, launchInput { app.remote.ui.PointerMoveCoroutine(this@ControllerViewModel, 0)(x, y) })
    }

    /** A tap: one click of [button] at the normalized point ([x], [y]). */
    fun sendTouchGesture(x: Double, y: Double, button: String) {
        track(touchGestures, launchInput { click(x, y, button) })
    }

    /** The last drag request; a drag whose request is no longer the last one is dropped. */
    private val dragRequests = AtomicLong()

    /**
     * Presses ([down]) or releases [button] at the normalized point ([x], [y]), a press only after the text typed so far
     * (handleImePointer); false while no session takes input.
     */
    fun sendPointerEvent(button: String, x: Double, y: Double, down: Boolean): Boolean =
        launchInput { app.remote.ui.handleImePointer(this@ControllerViewModel, button, if (down) "down" else "up", x, y) } != null

    /** Scrolls the wheel by [delta] at the normalized point ([x], [y]) (RemoteSession.scroll caps it). */
    fun scrollAt(x: Double, y: Double, delta: Int) {
        launchInput { scroll(x, y, delta) }
    }

    /** The session's pointer holds (a press held while the finger moves, GestureController). */
    internal val pointerGestures: GestureController by lazy {
        GestureController(remoteSession) { Log.w("ArcController", "pointer hold failed", it) }
    }

    /** Cancels the pointer hold in progress, if any: it stops at its next tick and lifts a press it sent. */
    fun cancelPointerHold() {
        pointerGestures.activeHold?.cancelled = true
    }

    /** A new drag request id. */
    fun nextRequestId(): Long = dragRequests.incrementAndGet()

    /** Before a drag: the pointer moves still in flight are dropped, so none lands after the drag's start. */
    fun prepareForDrag() {
        synchronized(pointerMoves) { pointerMoves.toList() }.forEach { it.cancel() }
    }

    /** Before a drag: the taps still in flight are dropped, so none lands inside the drag. */
    fun finishPendingGestures() {
        synchronized(touchGestures) { touchGestures.toList() }.forEach { it.cancel() }
    }

    /**
     * Drags from ([startX], [startY]) to ([endX], [endY]) (normalized) on the host, unless a newer drag was requested
     * or the capture source changed since the release ([target], RemoteSession.currentTarget). ConnectionRetryCoroutine2
     * sends it; a failed drag shows as "拖拽失败" (diagnostic, errorDetail) instead of escaping.
     */
    suspend fun performDrag(requestId: Long, target: Any?, startX: Double, startY: Double, endX: Double, endY: Double) {
        if (requestId != dragRequests.get() || remoteSession.currentTarget() != target) return
        val input = connectionSettings ?: return
        if (input.matches(connectionSettings)) coroutineScope {
            app.remote.ui.ConnectionRetryCoroutine2(this@ControllerViewModel, currentTargetId().orEmpty(),
                remoteSession.activeConnection(), startX, startY, endX, endY)(this)
        }
    }

    /** Presses the shortcut [combination] on the host (ShortcutRegistry.runShortcuts) while a session takes input. */
    suspend fun requestShortcutCombination(combination: Combination) {
        val target = connectionSettings ?: return
        @Suppress("UNCHECKED_CAST")
        app.remote.ui.ShortcutRegistry.runShortcuts(
            combination.code,
            { target.matches(connectionSettings) },
            combination.modifiers as Set<String>,
        ) { code, action -> remoteSession.sendMessage(code, action, false) }
    }

    /**
     * Types the quick reply [id] (the user's list in the preferences, else the built-in presets) on the host; true
     * once the host took it.
     */
    suspend fun sendQuickReply(id: String): Boolean {
        val preset = uiState.value.preferences.quickReplies.firstOrNull { it.id == id }
            ?: QuickReplyPresets.presets.firstOrNull { it.id == id } ?: return false
        val target = connectionSettings ?: return false
        if (!target.matches(connectionSettings)) return false
        return try {
            remoteSession.sendText(preset.text)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("ArcController", "quick reply failed", e)
            false
        }
    }

    /** Keeps one rebuild of the main list's rows at a time ([publishDevices]). */
    private val devicesLock = Mutex()

    /**
     * Rebuilds the main list's rows ([ControllerUiState.devices], HostRows) and [ControllerUiState.pairedHostIds] from
     * the account's directory, the LAN hosts that discovery heard and the pairing records (this phone's trust store and
     * the account's [pairedHosts]).
     */
    fun publishDevices() {
        viewModelScope.launch {
            devicesLock.withLock {
                val stored = runCatching { PairedHostRepository(getApplication()).loadHosts() }
                    .onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
                val paired = stored + pairedHosts.values.filter { host -> stored.none { it.deviceId == host.deviceId } }
                val state = uiState.value
                val rows = HostRows.build(
                    state.accountDeviceDirectory, lanHosts.toMap(), hostLastSeen.toMap(), paired, state.liveSessionHostId, state.busyDeviceId,
                )
                uiState.update { it.copy(devices = rows, pairedHostIds = rows.filter { row -> row.trusted }.map { row -> row.deviceId }.toSet()) }
            }
        }
    }

    // The rows follow the account's directory and the live and busy host.
    init {
        viewModelScope.launch {
            uiState.map { Triple(it.accountDeviceDirectory, it.liveSessionHostId, it.busyDeviceId) }.distinctUntilChanged()
                .collect { publishDevices() }
        }
    }

    /**
     * The connect to [deviceId] as the connecting screen shows it: under way while it is the target, failed when the
     * last connect failed (with its status line); null when no connect to it is known.
     */
    fun connectionAttempt(deviceId: String): ConnectionAttempt? {
        val state = uiState.value
        return when {
            state.connectionTargetId == deviceId || state.busyDeviceId == deviceId -> ConnectionAttempt(deviceId, false, null)
            state.connectionFailed && selectedDeviceId == deviceId -> ConnectionAttempt(deviceId, true, state.connectionStatusText)
            else -> null
        }
    }

    /** Leaves the live host: its connect stops, the session with it closes and input goes nowhere. */
    fun leaveHost() {
        cancelPendingConnect()
        stopMediaPlayback()
        resetSession()
        clearPairing()
        runCatching { getApplication<Application>().getSystemService(android.os.PowerManager::class.java)?.removeThermalStatusListener(thermalListener) }
        uiState.update { it.copy(liveSessionHostId = null, liveSessionTransport = null, connectionStatusText = "") }
        viewModelScope.launch { runCatching { closeRemoteConnection() }.onFailure { if (it is CancellationException) throw it } }
    }

    /** The main list's LAN scan switch: starts LAN discovery ([launchTask]) or stops it; [ControllerUiState.scanning] follows. */
    fun toggleLanScan() {
        val running = discoveryJob?.isActive == true
        if (running) discoveryJob?.cancel() else launchTask()
        uiState.update { it.copy(scanning = !running) }
    }

    /**
     * The start's account step (the session restore), launched with the view model. The sign-in is offered while the
     * account service's configuration validates (accountConfigurationAvailable).
     */
    init {
        uiState.update { it.copy(accountConfigurationAvailable = accountService != null) }
        viewModelScope.launch { restoreSession() }
    }

    /** The remote screen's image attachment (AttachmentPanel): the picked image until it is pasted to the host. */
    val imageAttachment = app.remote.ui.ImageAttachmentHolder()

    /** The SMS code as typed into the sign-in's code dialog; an edit clears the last sign-in error. */
    fun onPhoneLoginCodeChanged(code: String) = uiState.update { it.copy(phoneVerificationCode = code, phoneLoginError = null) }

    /** Sends the sign-in code again, to the number of the pending sign-in. */
    fun resendPhoneLoginCode() {
        phoneLoginNumber?.let { sendPhoneLoginCode(it) }
    }

    /**
     * The start's account step: a stored session that is still valid (refreshed if it must be) shows the account as
     * signed in, and the account's snapshot and hosts are loaded. Without one the account stays signed out; a failed
     * load keeps the sign-in and is logged.
     */
    suspend fun restoreSession() {
        try {
            authenticator.getValidSession()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return
        }
        uiState.update { it.copy(accountMode = "signed-in") }
        try {
            loadAccountSnapshot(null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("ArcController", "account snapshot not loaded", e)
        }
    }

    /**
     * Loads the signed-in account's snapshot and its device directory (the account's hosts) into the screen's state,
     * then reconciles this device with the account. [session] is the stored session the load runs for (null: the
     * current one): an answer for another account is dropped. Failures are thrown.
     */
    suspend fun loadAccountSnapshot(session: AccountSession?) {
        val service = accountService ?: return
        applyAccountDirectory(service.fetchSnapshot(), session, service)
    }

    /**
     * This device as the signed-in account knows it: its identity's device id and key fingerprint, and whether the
     * account's directory lists it unrevoked (localAccountDeviceId; null while it does not).
     */
    suspend fun reconcileDeviceAccount() {
        val identity = loadDeviceIdentity()
        val listed = uiState.value.accountDeviceDirectory?.devices
            ?.any { it.deviceId == identity.deviceId && it.revokedAt == null } == true
        uiState.update {
            it.copy(
                identityReady = true,
                identityFingerprint = identity.publicKeyFingerprintSha256,
                localAccountDeviceId = identity.deviceId.takeIf { listed },
            )
        }
    }

    /**
     * The grant of LAN [session] ran out: the session is dropped and, when it was the bound one, input goes nowhere
     * and the live host is connected again (for a new grant).
     */
    suspend fun handleSessionExpired(session: ControllerLanSession) {
        val bound = lanSession?.token == session.token
        ControllerViewModel.expireLanSession(this, session)
        if (!bound) return
        clearPairing()
        uiState.value.liveSessionHostId?.let { startRemoteControl(it) }
    }

    /** The kernel connection of [remoteSession] as the remote screen's video view reads it (VideoSinkDisposer). */
    val peerClient: app.remote.ui.PeerClient get() = app.remote.ui.PeerClient(remoteSession)

    /**
     * The stream stats that the remote screen shows while the session's media is connected: the kernel session's
     * network stats, else the LAN session's last latency sample (StatsPollingCoroutine's poll) on its route; null
     * while no media is connected.
     */
    fun remoteStatsSnapshot(): ConnectionNetworkSnapshot? {
        val media = remoteSession.mediaState.value
        if (!media.connected) return null
        activeConnection?.media?.statsCollector?.let { return it.snapshot(SystemClock.elapsedRealtime()) }
        val relay = media.transport == "public"
        val route = ConnectionNetworkSnapshot(route = if (relay) "relay" else "direct", networkScope = if (relay) null else "lan")
        val sample = remoteSession.clientState ?: return route
        return route.copy(
            rttMs = sample.rttMs, fps = sample.renderedFps, lossPercent = sample.packetLossRatio * 100,
            decodeMs = sample.decodeMs, jitterBufferMs = sample.jitterBufferMs,
        )
    }

    /**
     * Leaving the remote screen (its close, or back once confirmed): a connect still under way is dropped; a live
     * session is disconnected, which releases its media slot on the host, and the input target is unbound, as
     * DeviceRefreshCoroutine.disconnectRemote does. The screen's session state is cleared either way.
     */
    fun leaveRemoteSession() {
        val live = uiState.value.liveSessionHostId != null || lanSession != null
        cancelPendingConnect()
        stopMediaPlayback()
        resetSession()
        // The session's host command lane, state sync, stats and thermal listener end with it.
        hostCommandLane = null
        stateSyncJob?.cancel()
        _remoteNetworkStats.value = null
        runCatching { getApplication<Application>().getSystemService(android.os.PowerManager::class.java)?.removeThermalStatusListener(thermalListener) }
        if (!live) {
            clearWakeState()
            return
        }
        uiState.update { it.copy(disconnecting = true) }
        viewModelScope.launch {
            try {
                closeRemoteConnection()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Log.w("ArcController", "Remote disconnect did not complete", e)
            } finally {
                clearPairing()
                uiState.update {
                    it.copy(
                        disconnecting = false, liveSessionHostId = null, liveSessionTransport = null,
                        liveSessionExpiresAt = null, connectionFailed = false, connectionStatusText = "已断开",
                    )
                }
            }
        }
    }

    /** The host switch dialog's confirm: the queued device becomes the session's host (RemoteActionFunction kind 28). */
    fun confirmHostSwitch() {
        app.remote.actions.RemoteActionFunction(this, 28).invoke()
    }

    /** The host switch dialog's cancel: the queued device is dropped (RemoteActionFunction's last kind). */
    fun cancelHostSwitch() {
        app.remote.actions.RemoteActionFunction(this, 29).invoke()
    }

    /**
     * The public relay consent's confirm: the computer that asked is connected to; the connect picks its route (LAN
     * when the host answers there, else the relay). Guess: no further step is named by the callers.
     */
    fun confirmPublicRelayConsent() {
        val request = uiState.value.pendingPublicRelayConsent ?: return
        uiState.update { it.copy(pendingPublicRelayConsent = null, publicRelayConsentBusy = false) }
        connectToHost(request.deviceId, true)
    }

    /** The public relay consent's cancel: the request is dropped with the connect that waits on it. */
    fun cancelPublicRelayConsent() {
        uiState.update { it.copy(pendingPublicRelayConsent = null, publicRelayConsentBusy = false) }
        cancelPendingConnect()
    }

    /** Takes the offered computer over: it is connected to again, which ends the other device's session (a guess). */
    fun takeOverRemote() {
        val offer = uiState.value.remoteTakeoverOffer ?: return
        uiState.update { it.copy(remoteTakeoverOffer = null) }
        connectToHost(offer.hostId, true)
    }

    /** After another device took the computer over: the notice goes and the computer is connected to again. */
    fun reconnectAfterRemoteTakenOver() {
        val notice = uiState.value.remoteTakenOver ?: return
        uiState.update { it.copy(remoteTakenOver = null) }
        connectToHost(notice.hostId, true)
    }

    /** The relay route's signalling controller for this device (EvlaBexController), made on the first relay connect. */
    @Volatile
    private var relayController: EvlaBexController? = null

    /** The relay's device access for this device (its grant names the account that the relay knows it by). */
    @Volatile
    private var relayAccess: app.evlabex.DeviceAccessClient? = null

    /** The relay's base URL: the public signalling service's, on the endpoints setting's origin. */
    private fun relayServiceUrl(): String = ServiceEndpoints.resolve(ReminderBackgroundSync.PUBLIC_SIGNAL_SERVICE_URL)

    private suspend fun relayController(): EvlaBexController = relayController ?: run {
        val identity = lanIdentity
        val deviceId = loadDeviceIdentity().deviceId
        // Each relay connect records its timed spans (SpanRecorder) into the connect diagnostics.
        val spans = SpanRecorder(this) { reportDiagnostic(it.toString()) }
        val access = app.evlabex.DeviceAccessClient(relayServiceUrl(), deviceId, identity).also { relayAccess = it }
        EvlaBexController(
            identity,
            { PairedHostRepository(getApplication()).findHost(it) ?: pairedHosts[it] },
            access,
            { RemoteActionFunction(15, spans).invoke() as ThrottledSpanRunner },
        ).also { relayController = it }
    }

    /** A new connect attempt for [hostId]: every token issued before it stops matching (RetryBackoff.matchesToken). */
    private fun newConnectToken(hostId: String): ConnectionOperationToken = synchronized(retryBackoff) {
        retryBackoff.recordAttempt()
        retryBackoff.connection = hostId
        ConnectionOperationToken(retryBackoff.retryCount, hostId, retryBackoff.startMillis)
    }

    /**
     * Connects to the paired host [hostId] through the relay (the public route, RemoteSession.startEvlaBex): the host
     * is checked against the pairing store (PublicHostResolver), then the relay session, its key agreement and TURN
     * credential, the offer and the host's answer, then the host's primary screen
     * as the picture (switchCaptureSource). The session is bound as the input target and the command lane. [token] is
     * the attempt; a newer attempt stops this one at its next step.
     */
    suspend fun connectOverRelay(hostId: String, token: ConnectionOperationToken, requestedAt: Long) {
        val controller = relayController()
        // The paired host must belong to the account that the relay knows this device by, and grant visual.view.
        val account = checkNotNull(relayAccess).authenticate().accountId
        val host = app.remote.ui.PublicHostResolver.resolvePublicHost(PairedHostRepository(getApplication()), hostId, account, null)
        val session = remoteSession
        val primary = session.primaryScreenSource()
        session.captureSource = primary
        // Guess: the status text while the relay connects (the first commit names none).
        uiState.update { it.copy(remoteSources = listOf(primary), activeRemoteSourceId = primary.id, connectionStatusText = "正在通过中继连接") }
        val profile = streamProfile(hostId, true)
        val sources = session.startEvlaBex(controller, hostId, host.grantedCapabilities, profile, false) {
            if (!retryBackoff.matchesToken(token, hostId)) throw CancellationException("relay connect replaced")
        }
        val source = sources.firstOrNull { it.id == primary.id } ?: sources.firstOrNull()
            ?: throw IllegalStateException("relay-no-capture-source")
        session.switchCaptureSource(source, null, requestedAt, false)
        session.mediaState.update { it.copy(appliedMediaProfile = profile) }
        val lease = checkNotNull(session.activeGrant) { "relay-grant-missing" }
        connectionSettings = RemoteInputTarget(lease, hostId)
        uiState.update {
            it.copy(
                connectionTargetId = null, busyDeviceId = null, liveSessionHostId = hostId, liveSessionTransport = "public",
                liveSessionExpiresAt = lease.grantExpiresAt, remoteSources = sources, activeRemoteSourceId = source.id,
                connectionStatusText = "已连接",
            )
        }
        onSessionBound()
    }

    /**
     * Host commands of the bound session go over its control channel (RemoteSession.sendCommand, which waits for the
     * host's control-result); power, TV and sound commands use it.
     */
    private fun bindHostCommandLane() {
        hostCommandLane = { type, body -> remoteSession.sendCommand(type, body, true, true) {} }
    }

    /** The connect attempt that failed and waits for the network ([onNetworkChanged]); null while none waits. */
    @Volatile
    private var pendingConnect: ConnectionOperationToken? = null

    /**
     * The default network changed: the state is kept ([handleNetworkState]); when a connect failed and the network is
     * back (available and validated), that connect is tried again ([resumePendingConnect]). Guess: the first commit
     * shows only this function's frame (the view model and the state).
     */
    internal suspend fun onNetworkChanged(state: ControllerNetworkState) {
        handleNetworkState(state)
        val pending = pendingConnect ?: return
        if (state.available && state.internetValidated && uiState.value.connectionFailed) {
            resumePendingConnect(pending.targetDeviceId, pending)
        }
    }

    /**
     * Connects again to [hostId] for the pending attempt [token], once the connect in flight (if any) has ended,
     * unless a newer attempt replaced it.
     */
    suspend fun resumePendingConnect(hostId: String, token: ConnectionOperationToken) {
        connectJob4?.join()
        if (!retryBackoff.matchesToken(token, hostId) || pendingConnect !== token) return
        pendingConnect = null
        startRemoteControl(hostId)
    }

    private val _remoteNetworkStats = MutableStateFlow<app.session.ConnectionNetworkSnapshot?>(null)

    /**
     * The live session's network stats (route, protocol, RTT, fps, loss, throughput, decoder…), refreshed once a second
     * while the session's peer connection lives ([collectState]); null while no session runs.
     */
    val remoteNetworkStats: StateFlow<app.session.ConnectionNetworkSnapshot?> = _remoteNetworkStats.asStateFlow()

    @Volatile
    private var stateSyncJob: Job? = null

    /**
     * (Re)starts the live session's state sync ([collectState]) on its current peer connection: each session bind
     * starts it, and so does a thermal status change (ThermalStatusListener), which may have changed what the device
     * can decode. Guess: the first commit names only the listener's call.
     */
    fun launchStateSync() {
        stateSyncJob?.cancel()
        val peer = remoteSession.connection ?: return
        stateSyncJob = viewModelScope.launch(kotlinx.coroutines.Dispatchers.Default) {
            collectState(peer, app.session.RtcStatsCollector(SystemClock.elapsedRealtime()))
        }
    }

    /**
     * Once a second while [peer] is the live session's peer connection: the host's state is refreshed
     * ([refreshHostState]) and the peer's stats go through [stats] into [remoteNetworkStats]. Guess: the first commit
     * shows only this function's frame (a source and a result).
     */
    internal suspend fun collectState(peer: PeerConnection, stats: app.session.RtcStatsCollector) {
        try {
            while (remoteSession.connection === peer) {
                refreshHostState()
                awaitResult(peer)?.let { stats.processReport(it, SystemClock.elapsedRealtime(), true) }
                _remoteNetworkStats.value = stats.snapshot(SystemClock.elapsedRealtime())
                kotlinx.coroutines.delay(1_000L)
            }
            // The session ended on its own (a relay peer that failed is closed at once): the check hears it.
            refreshHostState()
        } finally {
            if (remoteSession.connection !== peer) _remoteNetworkStats.value = null
        }
    }

    /**
     * Checks the live host: while it is still paired (the trust store or the account) and its session still shows or
     * waits for video, nothing changes; a revoked pairing leaves the session, and a session that ended on the host's
     * side (its peer failed or closed) shows the connect error. Guess: the first commit shows only this function's
     * frame (the view model and a host id).
     */
    suspend fun refreshHostState() {
        val hostId = uiState.value.liveSessionHostId ?: return
        val paired = PairedHostRepository(getApplication()).findHost(hostId) ?: pairedHosts[hostId]
        if (uiState.value.liveSessionHostId != hostId) return
        if (paired == null || paired.revokedAt != null) {
            viewModelScope.launch { leaveRemoteSession() }
            return
        }
        val state = remoteSession.connection?.connectionState()
        val ended = remoteSession.connection == null && remoteSession.mediaState.value.status.endsWith("FAILED")
        if (ended || state == PeerConnection.PeerConnectionState.FAILED || state == PeerConnection.PeerConnectionState.CLOSED) {
            pendingConnect = newConnectToken(hostId)
            uiState.update {
                it.copy(liveSessionHostId = null, connectionFailed = true, connectionFailure = "connection-lost", connectionStatusText = "连接已断开")
            }
        }
    }

    /**
     * Loads the capture sources of the live host [hostId] into remoteSources: over the relay, the host's catalog on
     * the control channel; on the LAN, the kernel's list, else the LAN host's own list (HostRepository.fetchSources,
     * as the first commit's LAN restore reads it). [refresh] shows the loading state first. Guess: the first commit
     * shows only this function's frame (a label, a flag, a list and the remote session).
     */
    suspend fun loadMediaList(hostId: String, refresh: Boolean) {
        if (uiState.value.liveSessionHostId != hostId) return
        if (refresh) uiState.update { it.copy(remoteSourcesLoading = true, remoteSourcesError = false) }
        val session = remoteSession
        val items = runCatching {
            if (session.mediaState.value.transport == "public") session.requestSourceCatalog().sources
            else session.listRemoteSources().ifEmpty { session.config.fetchSources(session.requireLanSession()) }
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        if (uiState.value.liveSessionHostId != hostId) return
        uiState.update {
            if (items == null) it.copy(remoteSourcesLoading = false, remoteSourcesError = true)
            else it.copy(remoteSources = items, remoteSourcesLoading = false, remoteSourcesError = false)
        }
    }

    /** Tells [launchStateSync] of thermal status changes while a session is bound. */
    private val thermalListener = app.remote.ui.ThermalStatusListener(this)

    /** A session was bound: its state sync starts and thermal changes restart it. */
    private fun onSessionBound() {
        pendingConnect = null
        bindHostCommandLane()
        launchStateSync()
        // The desktop sound that the switch asked for plays in the new session too.
        if (uiState.value.remoteSoundEnabled) setRemoteSoundEnabled(true)
        runCatching { getApplication<Application>().getSystemService(android.os.PowerManager::class.java)?.addThermalStatusListener(thermalListener) }
    }

    override fun onCleared() {
        runCatching { getApplication<Application>().getSystemService(android.os.PowerManager::class.java)?.removeThermalStatusListener(thermalListener) }
        super.onCleared()
    }

    /** The PC keyboard's key events for the host, sent one at a time in order (ControllerSyncContinuation kind 2). */
    val keyEvents: Channel<PcKey> = Channel(64)

    /** [keyEvents] under the name ControllerSyncContinuation gives it. */
    val clock2: Channel<PcKey> get() = keyEvents

    /** Key combinations queued for the host, each pressed and released in one go (ControllerSyncContinuation kind 0). */
    val alarmScheduler: Channel<ComputerKey> = Channel(16)

    /** Editor actions (backspace, enter …) queued for the host behind the text sent before (ControllerSyncContinuation kind 1). */
    internal val eventChannel: Channel<Shortcut> = Channel(64)

    init {
        for (kind in 0..2) viewModelScope.launch { ControllerSyncContinuation(kind, this@ControllerViewModel).run() }
        // The account's directory is read again every 30 s while signed in, so the hosts' presence stays current.
        viewModelScope.launch { app.remote.ui.DeviceRefreshCoroutine(this@ControllerViewModel).runBindingCheckLoop() }
    }

    /** Whether [binding] and [permit] still name the current input target. */
    private fun isCurrentTarget(binding: String, permit: Any?): Boolean =
        connectionSettings.let { it != null && it.inputBinding == binding && it.permit === permit }

    /**
     * Queues the PC keyboard's [keys] for the host (KeyboardPanel's send); false, with nothing queued, when one key is
     * unknown or no session takes input, and false (the keyboard resets, [onKeySendFailed]) when the queue is full.
     */
    fun sendRemotePcKeys(keys: List<KeyEvent>): Boolean {
        if (keys.isEmpty()) return true
        if (!keys.all { it.code in KeyboardLayout.allCodes.value }) return false
        val target = connectionSettings ?: return false
        val sent = keys.all {
            keyEvents.trySend(PcKey(it.code, if (it.down) "down" else "up", it.repeat, target.inputBinding, target.permit)).isSuccess
        }
        if (!sent) onKeySendFailed()
        return sent
    }

    /** Sends one queued key to the host, unless its session was replaced since; a failed send resets the keyboard. */
    suspend fun sendKeyEvent(key: PcKey) {
        if (!isCurrentTarget(key.binding, key.permit)) return
        try {
            remoteSession.sendMessage(key.code, key.action, key.repeat)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("ArcController", "remote key failed", e)
            onKeySendFailed()
        }
    }

    /** A key did not reach the host: the PC keyboard drops its held keys (remotePcKeyboardResets) and the host lifts its own. */
    fun onKeySendFailed() {
        uiState.update { it.copy(remotePcKeyboardResets = it.remotePcKeyboardResets + 1) }
        releaseRemotePcKeys()
    }

    /** Keeps the host's input lease while PC keys are held (KeyboardPanel's heartbeat). */
    fun remotePcKeyboardHeartbeat() {
        launchInput { sendKeyboardHeartbeat() }
    }

    /** Lifts every PC key that the host holds (KeyboardPanel's release). */
    fun releaseRemotePcKeys() {
        launchInput { releaseKeys() }
    }

    /** Queues the combination [code] with [modifiers] (Ctrl+C …) for the host; false while no session takes input. */
    fun sendKeyCombination(code: String, modifiers: Set<String>): Boolean {
        val target = connectionSettings ?: return false
        return alarmScheduler.trySend(ComputerKey(code, modifiers, target.inputBinding, target.permit)).isSuccess
    }

    /** Presses a queued combination on the host (ShortcutRegistry.runShortcuts) while its session takes input. */
    suspend fun pressKey(key: ComputerKey) {
        runCatching {
            app.remote.ui.ShortcutRegistry.runShortcuts(key.code, { isCurrentTarget(key.binding, key.permit) }, key.modifiers) { code, action ->
                remoteSession.sendMessage(code, action, false)
            }
        }.onFailure { if (it is CancellationException) throw it; Log.w("ArcController", "remote combination failed", it) }
    }

    /** Queues the editor action [action] ("backspace", "enter", "tab", "escape") behind the text already sent. */
    fun sendEditorAction(action: String): Boolean {
        val target = connectionSettings ?: return false
        return eventChannel.trySend(Shortcut(action, target.inputBinding, target.permit, null)).isSuccess
    }

    /** Runs a queued editor action on the host (RemoteSession.sendShortcut) while its session takes input. */
    internal suspend fun handleCommand(command: Shortcut) = runPendingCommand(command)

    /**
     * The text editor's direct commit (SyncEngine's sendFn): types [text] on the host and waits for its answer; false
     * while no session takes input. The host's refusal throws [RemoteImeRefusedException]; a send that did not go out,
     * or got no answer in time, throws [RemoteImeNotSentException] (the editor sends it again).
     */
    suspend fun commitRemoteText(text: String): Boolean {
        val target = connectionSettings ?: return false
        if (!target.matches(connectionSettings)) return false
        try {
            remoteSession.sendText(text)
            return true
        } catch (e: TimeoutCancellationException) {
            throw RemoteImeNotSentException()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Guess: the session's own send failures (channel closed, buffer full, input paused, relay refused) mean
            // the text never went out; any other failure is the host's answer.
            if (e is remote.session.RemoteInputException || e.message in TEXT_NOT_SENT) throw RemoteImeNotSentException()
            throw RemoteImeRefusedException()
        }
    }

    /** RemoteSession's messages for input that never went out (sendCommand, RemoteControlObserver). */
    private val TEXT_NOT_SENT = setOf("低延迟输入发送失败", "远程控制通道已断开", "公网实时输入通道尚未连接", "来源切换完成前已暂停远程输入")

    /** Pastes [text] on the host: typed in chunks (PasteWriter), in order, behind the input sent before. */
    fun pasteText(text: String): Boolean {
        if (text.isEmpty()) return false
        val target = connectionSettings ?: return false
        val events = ArrayList<app.terminal.InputEvent>()
        if (!PasteWriter().replaceDraft(text) { events += it; true }) return false
        return launchInput {
            for (event in events) {
                if (!target.matches(connectionSettings)) return@launchInput
                when (event) {
                    is TextInput -> sendText(event.text)
                    is KeyInput -> sendShortcut(event.key)
                }
            }
        } != null
    }

    /**
     * Reads the host's input method (language, open state) into remoteInputMethod; a public session's question,
     * so other sessions fail (RemoteSession.getInputMethodStatus).
     */
    suspend fun refreshInputMethodStatus() {
        uiState.update { it.copy(remoteInputMethodBusy = true) }
        try {
            val status = remoteSession.getInputMethodStatus().inputMethod
            uiState.update { it.copy(remoteInputMethod = status) }
        } finally {
            uiState.update { it.copy(remoteInputMethodBusy = false) }
        }
    }

    /** The quick replies as the user keeps them: the saved list, else the built-in presets. */
    fun quickReplies(): List<QuickReplyPreset> =
        uiState.value.preferences.quickReplies.ifEmpty { QuickReplyPresets.presets }

    /** Saves [replies] (added, moved or removed in the quick-reply editor) as the user's list; false when refused. */
    fun saveQuickReplies(replies: List<QuickReplyPreset>): Boolean {
        val saved = savePreferences(uiState.value.preferences.copy(quickReplies = replies)) ?: return false
        uiState.update { it.copy(preferences = saved) }
        return true
    }

    /** Adds a quick reply with [text] (its label the text's start) to the end of the list. */
    fun addQuickReply(text: String): Boolean {
        val trimmed = text.trim().takeIf { it.isNotEmpty() } ?: return false
        val id = "custom_" + java.util.UUID.randomUUID().toString().replace("-", "").take(12)
        return saveQuickReplies(quickReplies() + QuickReplyPreset(id, trimmed.take(32), trimmed))
    }

    /** The host's shared folder as last listed over the public session (the tools drawer's files); null before one. */
    val hostDirectory = MutableStateFlow<TransferListResponse?>(null)

    /** What the tools drawer last did (a screenshot or image copied, a file sent) or why it failed; null at first. */
    val hostToolsStatus = MutableStateFlow<String?>(null)

    /** The picture quality picked for the live host (saved per host, [saveVideoTier]); "1080p" until one is. */
    val videoTier = MutableStateFlow("1080p")

    /**
     * Lists the host's shared folder ([listHostDirectory], TransferCoroutine kind 5) into [hostDirectory]; a session
     * that may not read it, or a listing that fails, shows why in [hostToolsStatus].
     */
    suspend fun loadHostDirectory(): TransferListResponse? {
        val listing = runCatching { listHostDirectory(remoteSession) }
            .onFailure { if (it is CancellationException) throw it }
        listing.exceptionOrNull()?.let {
            hostToolsStatus.value = "读取电脑文件失败：" + (it.message ?: it.javaClass.simpleName)
        }
        return listing.getOrNull()?.also { hostDirectory.value = it }
    }

    /**
     * Sends the file [name] ([bytes]) to the host's shared folder over the public session: "upload.create" (its
     * TransferCreateRequest: size and SHA-256), then "upload.chunk"s of at most 45 056 bytes until the host reports
     * it complete; then the folder, when it is listed, is listed again. A refusal (its errorCode, e.g.
     * transfer-too-large) shows in [hostToolsStatus].
     * Guess: the chunk's fields (transferId, offset, dataBase64, eof) mirror PublicTransferDownloadChunk.
     */
    suspend fun sendFileToHost(name: String, bytes: ByteArray): Boolean {
        val sent = runCatching {
            val sha256 = java.security.MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it) }
            val request = TransferCreateRequest("upload", name, name, bytes.size.toLong(), sha256)
            val created = remoteSession.requestPublicTransfer(
                "upload.create",
                protocolJson.encodeToJsonElement(TransferCreateRequest.serializer(), request) as JsonObject,
            )
            var session = protocolJson.decodeFromJsonElement(TransferSessionResponse.serializer(), created).session
            var offset = 0
            while (session.status != "completed") {
                check(session.status == "receiving" && offset < bytes.size) { "transfer-failed" }
                val end = minOf(offset + 45_056, bytes.size)
                val chunk = remoteSession.requestPublicTransfer("upload.chunk", buildJsonObject {
                    put("transferId", session.id); put("offset", offset); put("eof", end == bytes.size)
                    put("dataBase64", java.util.Base64.getEncoder().encodeToString(bytes.copyOfRange(offset, end)))
                })
                session = protocolJson.decodeFromJsonElement(TransferSessionResponse.serializer(), chunk).session
                offset = end
            }
            session
        }.onFailure { if (it is CancellationException) throw it }
        val error = sent.exceptionOrNull()
        hostToolsStatus.value = when {
            error == null -> "已发送到电脑：" + (sent.getOrNull()?.storedName ?: name)
            error.message == "transfer-too-large" -> "文件过大，电脑拒绝接收"
            else -> "文件发送失败：" + (error.message ?: error.javaClass.simpleName)
        }
        if (error == null && hostDirectory.value != null) loadHostDirectory()
        return error == null
    }

    /** Copies [bitmap] (the host's picture, ScreenshotCopyListener) to the host's clipboard as a PNG image. */
    suspend fun copyScreenshotToHost(bitmap: Bitmap): Boolean {
        val png = java.io.ByteArrayOutputStream()
            .also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val copied = runCatching { remoteSession.writeClipboardImage(png) { _, _ -> } }
            .onFailure { if (it is CancellationException) throw it }
        hostToolsStatus.value = copied.exceptionOrNull()?.let { "截图复制失败：" + (it.message ?: it.javaClass.simpleName) }
            ?: "截图已复制到电脑剪贴板"
        return copied.isSuccess
    }

    /**
     * The plan limits that the picture's quality and frame rates are held to: the session's, else the signed-in
     * account's plan, else the free plan's (guess: an unknown plan is held to the free one, so no paid tier opens).
     */
    fun mediaPlanLimits(): SessionPlanLimits = uiState.value.sessionPlan ?: accountPlanLimits()

    private fun accountPlanLimits(): SessionPlanLimits =
        (uiState.value.accountPlan ?: PlanCatalog.planLimits.getValue("free")).let {
            SessionPlanLimits(it.tier, it.maxVideoHeight, it.maxFps, it.relayMaxBitrateKbps, it.terminalsPerHost)
        }

    /** Reads the account's plan (when signed in) and holds the session's picture to it (sessionPlan); shows the tier. */
    suspend fun refreshSessionPlan() {
        if (uiState.value.accountMode == "signed-in") loadAccountPlan()
        val limits = accountPlanLimits()
        uiState.update { it.copy(sessionPlan = limits) }
        val hostId = uiState.value.liveSessionHostId ?: return
        val saved = runCatching { ControllerSettingsStore(appContext()).loadVideoTiers() }.getOrDefault(emptyMap())
        videoTier.value = VideoTiers.resolveTarget(hostId, saved)
    }

    /**
     * Picks picture quality [tier] for the live host (the tools drawer's quality rows): a tier above the plan's
     * height ([PlanCatalog.supportsLimits]) is refused with the plan's notice (remoteMediaProfileError); else it is
     * saved for the host ([saveVideoTier]) and selected. Returns whether it was taken.
     */
    fun selectMediaTier(tier: String): Boolean {
        val hostId = uiState.value.liveSessionHostId ?: return false
        if (tier != "adaptive" && !PlanCatalog.supportsLimits(mediaPlanLimits(), tier)) {
            uiState.update { it.copy(remoteMediaProfileError = ResourceString(R.string.h22_quality_plan_locked)) }
            return false
        }
        saveVideoTier(hostId, tier)
        applyStreamProfile()
        return true
    }

    /**
     * Saves quality [tier] for [hostId] (ControllerSettingsStore) and shows it selected. Guess: "adaptive" is kept
     * (canUseHighQuality) only on a paid plan; the free one stores it as "1080p".
     */
    fun saveVideoTier(hostId: String, tier: String) {
        val paid = mediaPlanLimits().tier != "free"
        val saved = runCatching { ControllerSettingsStore(appContext()).saveVideoTier(hostId, tier, paid) }
        saved.getOrNull()?.let { videoTier.value = VideoTiers.resolveTarget(hostId, it) }
        val error = if (saved.isSuccess) null else ResourceString(R.string.h22_quality_save_failed)
        uiState.update { it.copy(remoteMediaProfileError = error) }
    }

    // The host's service lanes of the live session: host commands go over [hostCommandLane]; its replies
    // come as the session's control-result, which carries the command's own reply in "result" ([hostReply]).

    /** The host command's own reply: the "result" of a control-result that carries one, else the reply itself. */
    fun hostReply(reply: JsonObject): JsonObject = reply["result"] as? JsonObject ?: reply

    /** Sends the host command [type] with [body] over the live session's lane; fails while no session runs. */
    suspend fun hostCommand(type: String, body: JsonObject): JsonObject {
        val lane = hostCommandLane ?: throw IllegalStateException("host-command-unavailable")
        return hostReply(lane(type, body))
    }

    /** The terminal's command book (terminal-commands-v1.json in the app's files, as StateProvider kind 27 opens it). */
    val terminalCommandBook: TerminalCommandBookStore by lazy {
        TerminalCommandBookStore(File(appContext().filesDir, "terminal-commands-v1.json"))
    }

    /**
     * The terminal lane to host [hostId]: the session kernel's terminal lane (TerminalRequest) while a terminal relay
     * session with its permit runs, else the live session's host command lane while [hostId] is the live host; null
     * when neither reaches the host. Over the command lane each terminal request goes as a host command of its own
     * type, and the terminal leaves the session open when it is closed (the session is the remote screen's).
     */
    fun terminalTransport(hostId: String): KernelSessionOps? {
        val controller = remoteSession.session
        val permit = controller?.activeHandle
        if (controller != null && permit != null && controller.media?.isTerminalRelay == true) {
            return app.remote.ui.ControllerFlowCollector(TerminalRequest(controller, permit, controller.activeRequestId.orEmpty()), this)
        }
        if (hostCommandLane == null || uiState.value.liveSessionHostId != hostId) return null
        return object : KernelSessionOps {
            override suspend fun connect() = Unit

            override suspend fun sendMessage(message: JsonObject): JsonObject =
                hostCommand(message.getValue("type").jsonPrimitive.content, message)
        }
    }

    /** A terminal of host [hostId] on the view model's scope (TerminalScreen.TerminalPage holds it); null while no lane reaches the host. */
    fun openTerminal(hostId: String): TerminalSession? = terminalTransport(hostId)?.let { TerminalSession(viewModelScope, it) }

    /**
     * The port preview of host [hostId] (RemoteScreens.PreviewScreen shows it): its session is the one [startPreview]
     * gets; the plan tier, when no session is held, is the account's.
     */
    fun openPreview(hostId: String): PreviewSession =
        PreviewSession(viewModelScope, { startPreview(hostId) }, { uiState.value.accountPlan?.tier })

    /**
     * The session that the port preview of host [hostId] runs on (its PreviewSession's connector; ViewModelContinuation2
     * is its frame): the session to that host in progress ([previewHandle]), else, for the signed-in account of the
     * account snapshot, a connect to the host made for the preview while its page stays on screen; closing the preview
     * releases that one. Fails (shown as unavailable) with the connect's status line when no session comes up.
     */
    suspend fun startPreview(hostId: String): SessionHandle {
        runCatching { previewHandle(hostId) }.onSuccess { return it }
        val pending = uiState.value.accountProvider
        checkNotNull(pending.account) { "preview-unavailable" }
        startRemoteControl(hostId)
        // A connect that does not end in 20 s (a guess) fails the preview below, as one that fails does.
        withTimeoutOrNull(20_000L) {
            connectJob4?.join()
            connectJob5?.join()
        }
        val message = uiState.value.connectionStatusText
        // Released only while it is still this connect's session (a renewed grant's session is not this preview's).
        val grant = lanSession
        val release = { if (lanSession === grant && uiState.value.liveSessionHostId == hostId) leaveRemoteSession() }
        return runCatching { previewHandle(hostId, release) }.getOrElse { throw IllegalStateException(message, it) }
    }

    /**
     * The session kernel's hold on host [hostId] for a port preview: the permit of its session in progress, whose media
     * source runs the preview lane and opens the preview streams; [onCancel] runs when the preview closes it. Fails
     * (shown as unavailable) while no such session runs for that host.
     */
    fun previewHandle(hostId: String, onCancel: () -> Any? = {}): SessionHandle {
        val controller = remoteSession.session?.takeIf { it.activeHandle?.hostDeviceId == hostId && it.media?.isTerminalRelay == true }
            ?: kernelSession()?.takeIf { it.activeHandle?.hostDeviceId == hostId }
            ?: throw IllegalStateException("preview-unavailable")
        return SessionHandle(controller, checkNotNull(controller.activeHandle), controller.activeRequestId.orEmpty(), onCancel)
    }

    /**
     * A terminal relay of the session kernel over the live session, for the lanes that run on the kernel (the port
     * preview's service lane and streams, the desktop sound): a permit bound to the session's grant (the LAN grant, or
     * over the relay the relay's grant lease: its host, capabilities and expiry), its channels data channels of the
     * session's peer. Null while no authorized session with a peer runs. Guess: the first commit runs these lanes only
     * in a kernel session under the broker's permit; the live session's grant stands in for that permit.
     */
    fun kernelSession(): SessionController? {
        val state = uiState.value
        val grant = lanSession?.takeIf { ControllerLanSession.isAuthorizedSession(it) && it.hostDeviceId == state.liveSessionHostId }
        val lease = remoteSession.activeGrant?.takeIf { grant == null && state.liveSessionTransport == "public" }
        val hostId = grant?.hostDeviceId ?: state.liveSessionHostId?.takeIf { lease != null } ?: return null
        val peer = remoteSession.peerConnection ?: return null
        val binding = KernelBinding(
            "authreq_" + CryptoCodec.generateRandomToken(18), 1, CryptoCodec.generateRandomToken(32),
            "publicsession_" + CryptoCodec.generateRandomToken(18),
        )
        val expiresAt = Instant.parse(grant?.expiresAt ?: lease!!.grantExpiresAt)
        val permit = Permit(
            binding, grant?.grantedCapabilities?.toSet() ?: remoteSession.allowedCapabilities, expiresAt.toEpochMilli(),
            lease?.grantId ?: "lan", expiresAt, binding.sessionId, state.accountProvider.account?.accountId.orEmpty(), hostId,
            null, "", null, grant?.hostDisplayName ?: activeHostName().orEmpty(), SessionTunables.DEFAULT, null,
        )
        val media = RemoteSessionController(viewModelScope, WebRtcFactoryProvider.getFactories(appContext()).defaultFactory).apply {
            peerConnection = peer
            currentSession = permit
            terminalMode = true
            sessionState.value = KernelRtcState(generation = 1, transportConnected = true, controlOpen = true)
        }
        return SessionController(viewModelScope, media).apply {
            activeHandle = permit
            activeRequestId = binding.requestId
        }
    }

    /** The desktop sound's kernel session over the live session ([kernelSession]), one per peer. */
    private var kernelSound: Pair<Any, RemoteSessionController>? = null

    fun kernelSoundMedia(): RemoteSessionController? {
        val peer = remoteSession.peerConnection ?: return null
        kernelSound?.takeIf { it.first === peer }?.let { return it.second }
        return kernelSession()?.media?.also { kernelSound = peer to it }
    }

    /** The account this phone was claimed for in this run (PresenceReporter.register, AccountDirectoryRefresh). */
    @Volatile
    internal var claimedAccountId: String? = null

    /**
     * The account page's data (AccountScreen): this phone is claimed for the account once (its login devices, records
     * and a verified deletion are asked for with the device's access), then its login devices, the data rights and
     * any deletion request are read. A failed step leaves what the page shows as it was.
     */
    fun loadAccountPage() {
        val service = accountService ?: return
        if (uiState.value.accountMode != "signed-in") return
        viewModelScope.launch {
            val accountId = uiState.value.accountProvider.account?.accountId
            if (claimedAccountId != accountId) {
                runCatching { presenceReporter().register() }
                    .onFailure { if (it is CancellationException) throw it }.onSuccess { claimedAccountId = accountId }
            }
            deviceLoginHandler.requestDeviceLogin()
            runCatching {
                val rights = service.fetchDataRights()
                rights to if (rights.deletionSupported) service.fetchDeletionRequest() else null
            }.onFailure { if (it is CancellationException) throw it }.onSuccess { (rights, deletion) ->
                uiState.update { it.copy(accountDataRights = rights, accountDeletionStatus = deletion) }
            }
        }
    }

    /** The signed-in account's plan, shown on the account page; null when it cannot be read. */
    suspend fun loadAccountPlan(): AccountPlanResponse? {
        val service = accountService ?: return null
        val plan = runCatching { service.fetchPlan() }.onFailure { if (it is CancellationException) throw it }.getOrNull()
            ?: return null
        uiState.update { it.copy(accountPlan = plan.plan, planPurchaseOpen = plan.purchaseOpen, planHighFpsTrial = plan.highFpsTrial) }
        return plan
    }

    /** Withdraws the scheduled deletion of the account (the account page's row while one is scheduled). */
    fun cancelAccountDeletion() {
        val service = accountService ?: return
        val requestId = uiState.value.accountDeletionStatus?.requestId ?: return
        if (uiState.value.accountDeletionBusy) return
        uiState.update { it.copy(accountDeletionBusy = true) }
        viewModelScope.launch {
            runCatching { service.cancelAccountDeletion(requestId) }
                .onFailure { if (it is CancellationException) throw it }
                .onSuccess { status ->
                    uiState.update {
                        it.copy(
                            accountDeletionBusy = false,
                            accountDeletionStatus = status,
                            accountDeletionNotice = UiMessage.fromResource(2131689514),
                        )
                    }
                }
                .onFailure { error -> uiState.update { it.copy(accountDeletionBusy = false, accountError = AccountErrorText.describe(error)) } }
        }
    }

    /**
     * Loads the first page of connection records under the page's filter (the records page opens and retries with
     * it); each load is a new generation, and a page that arrives for an older one is dropped.
     */
    fun refreshConnectionRecords() {
        viewModelScope.launch { getStreamState().sendOnce() }
    }

    /** Shows the records of [filter]'s host and controller only (FilterPanel); the list loads again. */
    fun selectConnectionRecordsFilter(filter: ConnectionRecordsFilter) {
        uiState.update { it.copy(connectionRecords = it.connectionRecords.copy(filter = filter)) }
        refreshConnectionRecords()
    }

    /** Appends the next page of records, while there is one and no load runs. */
    fun loadMoreConnectionRecords() {
        viewModelScope.launch { getStreamState().sendWithRetry() }
    }

    /** Opens the detail sheet of [record] (SessionDialog). */
    fun openConnectionRecord(record: ConnectionRecordView) =
        uiState.update { it.copy(connectionRecords = it.connectionRecords.copy(detail = record)) }

    /** Closes the record detail sheet. */
    fun closeConnectionRecord() = uiState.update { it.copy(connectionRecords = it.connectionRecords.copy(detail = null)) }

    /** Where the records page's filters hand a changed filter. */
    fun connectionHistoryController(): ConnectionRecordsController = ConnectionRecordsController(::selectConnectionRecordsFilter)

    /**
     * Sends the feedback form's draft to the account API (its send button): the account session is made valid first,
     * since the form reads the token from it; a draft that does not pass shows its field errors and sends nothing.
     */
    suspend fun requestProductFeedback() {
        // Signed out, the form's token stays missing and the form asks to sign in.
        runCatching { authenticator.getValidSession() }.onFailure { if (it is CancellationException) throw it }
        val feedback = productFeedback
        feedback.onScopeChanged()
        val current = feedback.state.value.copy(attempted = true)
        when (val result = envelopeOf(current.draft, feedback.config)) {
            is Invalid -> feedback.state.value = current.copy(notice = null)
            is Ready -> feedback.submit(
                ProductFeedbackSubmitRequest(java.util.UUID.randomUUID().toString(), result.envelope),
                SubmitOperation.SUBMIT,
                current,
            )
        }
    }

    /**
     * Saves the picture settings [settings] of host [hostId] (ValidatedActionLambda); true when they are stored.
     * [label] names the change in the status line. Guess: while [enabled] is false (the control is off) nothing is saved.
     */
    @JvmName("loadPageSettings")
    internal fun loadPageSettings(hostId: String, settings: RemoteMediaTargetSettings, label: String, enabled: Boolean): Boolean {
        if (!enabled) return false
        val saved = runCatching { ControllerSettingsStore(appContext()).saveMediaSettings(hostId, settings) }.isSuccess
        if (saved) publishStatus(label)
        return saved
    }

    /** The WeChat app id; the tree names it as a placeholder (WXPayEntryActivity), so WeChat Pay does not launch. */
    private val WECHAT_APP_ID get() = "WECHAT_APP_ID_PLACEHOLDER"

    /** The signed-in account's id, or null while signed out. */
    private fun signedInAccountId(): String? = uiState.value.accountProvider.account?.accountId

    /**
     * The referral code's state (MembershipWatcher calls it tokenStore): the status of the signed-in account's code on
     * the commerce service, and the bind. A bind refreshes the membership.
     */
    internal val tokenStore: LabelStateHolder by lazy {
        LabelStateHolder(
            viewModelScope,
            { signedInAccountId().orEmpty() },
            {
                val endpoint = app.commerce.CommerceEndpointFactory.create() ?: error("commerce-not-configured")
                val session = provider { refreshAccountSnapshot(it); refreshAuthState(it) }
                ReferralRepository(endpoint, { authenticator.getValidSession().accessToken },
                    { IdentityManager(getApplication()).currentDeviceIdentity().deviceId }, session)
            },
            { "" },
            { refreshAll() },
        )
    }

    /** Loads the signed-in account's referral status (the referral page and the membership page's entry). */
    fun loadReferral() {
        tokenStore.loadStatus(signedInAccountId() ?: return)
    }

    /** Binds the referral [code] typed on the referral page. */
    fun redeemReferral(code: String) = tokenStore.redeem(code)

    /**
     * Opens the membership page: the payment launchers get the page's [activity] (Alipay pays from it; WeChat Pay
     * through the WeChat app, with the app id the tree names as a placeholder), then the membership, the
     * subscriptions and the referral status load.
     */
    fun openMembership(activity: Activity?) {
        alipayPayment = ActivityPaymentLauncher { uiState.value.accountMode == "signed-in" }
            .also { it.activityRef = WeakReference(activity) }
        if (cacheWriter == null) {
            cacheWriter = app.commerce.WeChatPayLauncher(WECHAT_APP_ID, { uiState.value.accountMode == "signed-in" }) {
                TaskRunner(getApplication(), 0, WECHAT_APP_ID)() as IWXAPI
            }
        }
        refreshAll()
        refreshSubscriptions()
        loadReferral()
    }

    /** The loaded catalog offered to the purchase, for its current provider (the membership page, once loaded). */
    fun applyMembershipCatalog() = selectPaymentProvider(uiState.value.mobilePurchase.provider)

    /** The payment provider picked in the payment sheet: the purchase offers that provider's plans. */
    fun selectPaymentProvider(provider: String) = uiState.update {
        it.copy(mobilePurchase = it.mobilePurchase.applyCommerce(it.commerce, true, false, provider))
    }

    /** The plan card tapped; kept while no checkout runs. */
    fun selectMembershipPlan(productId: String) = uiState.update {
        val purchase = it.mobilePurchase
        if (purchase.isInProgress || purchase.attempt != null) it
        else it.copy(mobilePurchase = purchase.copy(selectedProviderProductId = productId))
    }

    /** Starts the checkout of the selected plan with [provider] (confirm in the payment sheet). */
    fun startMembershipPurchase(provider: String) {
        if (provider != uiState.value.mobilePurchase.provider) selectPaymentProvider(provider)
        val purchase = uiState.value.mobilePurchase
        val endpoint = runCatching { app.commerce.CommerceEndpointFactory.create() }.getOrNull() ?: return
        val ticket = checkoutTickets.issueTicket(signedInAccountId() ?: return)
        connectJob?.cancel()
        connectJob = viewModelScope.launch {
            runControllerAction(endpoint, false, provider == "alipay-app-pay", false, provider, purchase.buildAttempt(), purchase, ticket)
        }
    }

    /** The reminders' store on this phone: preferences, the encryption identity and the push token, per account. */
    internal val reminderInboxStore by lazy { ReminderInboxStore(getApplication<Application>()) }

    /** Device access to the reminder relay for the settings switch's requests. */
    internal val identityStore by lazy { ReminderRelayAccess(getApplication()) }

    /** This phone's device identity (the reminders are sealed for its id). */
    internal val deviceIdentityStore by lazy { IdentityManager(getApplication()) }

    /** The newest reminder switch change; an older one stops at its next step. */
    @Volatile
    internal var reminderRequestId = 0L

    /** The stored account session, null while signed out. */
    internal fun currentAccountSession(): AccountSession? = sessionStore.loadSession()

    /** Whether [request] is still the stored account session. */
    internal fun isActiveSession(request: AccountSession): Boolean =
        currentAccountSession()?.let { it.accountId == request.accountId && it.sessionId == request.sessionId } == true

    /** The reminders' background sync scheduled by the switch (refreshState), cancelled when they are turned off. */
    private var reminderWatchJob: Job? = null

    internal fun cancelWatchJob() {
        reminderWatchJob?.cancel()
        reminderWatchJob = null
    }

    /** After reminders are turned on: the background sync is scheduled (registration and inbox, ReminderBackgroundWorker). */
    internal fun refreshState() {
        cancelWatchJob()
        reminderWatchJob = viewModelScope.launch {
            if (ReminderPushRuntime.configured()) ReminderPushRuntime.enqueue(getApplication())
        }
    }

    /**
     * The rest of a reminder registration (ReminderToggleCoroutine): this install's push token is registered with the
     * relay, delivery is turned on, then the token is saved, each step only while [current] holds.
     */
    internal suspend fun completeReminderRegistration(client: PublicSignalClient, request: AccountSession, current: suspend () -> Boolean) {
        val deviceId = deviceIdentityStore.publicIdentity().deviceId
        registerReminderPushScoped(
            requireCurrent = current,
            provider = {
                val token = ReminderPushRuntime.token(getApplication(), current)
                ReminderPushRegistrationV1(deviceId = deviceId, provider = token.provider, token = token.value, updatedAt = java.time.Instant.now().toString()).validated()
            },
            register = { registration -> check(client.registerPushToken(registration) == registration) },
            delivery = { client.setDeliveryPreference(true) },
            save = { registration -> reminderInboxStore.savePushToken(request.accountId, "${registration.provider}:${registration.token}") },
        )
    }

    /**
     * The reminders' foreground restore for [target] (the stored session when null): the account's stored reminder
     * preferences show in settings and, while they are on, this phone is registered again (reminderRegistrationCoroutine:
     * encryption key, relay directory, push token), then the background sync is scheduled. A failure shows as the settings' notice.
     */
    suspend fun ensureReminderSession(target: AccountSession?): Any? {
        val session = target ?: currentAccountSession() ?: return Unit
        val snapshot = reminderInboxStore.load(session.accountId)
        uiState.update { it.copy(reminderPreferences = snapshot.preferences) }
        if (!snapshot.preferences.receiveReminders) return Unit
        try {
            reminderRegistrationCoroutine(this, session) { isActiveSession(session) }
            // Registered again: the notice of that state, as the switch gives it (the push is configured once this succeeds).
            if (isActiveSession(session)) {
                refreshState()
                uiState.update { it.copy(reminderMessage = ReminderNotice.BACKGROUND_ENABLED) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ReminderPushRuntime.recordRegistrationFailure(ReminderRegistrationOrigin.FOREGROUND_RESTORE, e)
            if (isActiveSession(session)) uiState.update { it.copy(reminderMessage = reminderFailureMessage(e.message)) }
        }
        return Unit
    }

    /** Restores the reminders of the signed-in account (settings and the main screen call it when they open). */
    fun restoreReminders() {
        val session = currentAccountSession() ?: return
        @Suppress("UNCHECKED_CAST")
        val restore = ControllerRetryCoroutine(this, session, null, 0) as suspend () -> Any?
        viewModelScope.launch { restore() }
    }

    /**
     * A tapped reminder notification (MainActivity's acceptReminderOpen) is shown on the main list: its summary names
     * the computer that sent it, which the list focuses (reminderOpenNotice). A summary that does not arrive within
     * five seconds drops the open.
     */
    fun openPendingReminder() {
        val request = ReminderOpenBoard.shared.takePendingOpen(SystemClock.elapsedRealtime()) ?: return
        viewModelScope.launch {
            val summary = ReminderOpenBoard.shared.decrypted(request.envelopeId)
                ?: withTimeoutOrNull(5_000) { ReminderOpenBoard.shared.awaitDecrypted(request.envelopeId) }
                ?: return@launch
            uiState.update {
                val revision = (it.reminderOpenNotice?.revision ?: 0L) + 1
                it.copy(reminderOpenNotice = ReminderOpenPresentation.notice(summary, it.devices, revision))
            }
        }
    }

    /**
     * The picture's profile for host [hostId] over the relay ([public]) or the LAN: the host's picked tier
     * ([VideoTiers.resolveTarget]) and the remembered frame rate, both held to the plan ([PlanCatalog.clampQuality]),
     * the rate then as one of the steps that the public session takes (15, 30, 60; guess: a rate between two steps
     * goes down). The LAN profile names the tier ([VideoTiers.buildProfile]); the relay's takes only its own quality
     * names (auto, smooth, clear: EvlaBexController.offerSession), so it carries the preferences' videoQuality.
     */
    fun streamProfile(hostId: String?, public: Boolean): RemoteMediaProfile {
        val plan = mediaPlanLimits()
        val saved = runCatching { ControllerSettingsStore(appContext()).loadVideoTiers() }.getOrDefault(emptyMap())
        val (tier, fps) = PlanCatalog.clampQuality(VideoTiers.resolveTarget(hostId, saved), uiState.value.preferences.preferredFps, plan)
        val step = listOf(60, 30).firstOrNull { it <= fps } ?: 15
        if (public) return RemoteMediaProfile(uiState.value.preferences.videoQuality, step)
        // Guess: 4K is a commercial tier and 2K the elite one, each open when the plan's height reaches it; the
        // adaptive tier stays closed on the free plan (saveVideoTier).
        return VideoTiers.buildProfile(
            tier, step, PlanCatalog.supportsLimits(plan, "4k"), PlanCatalog.supportsLimits(plan, "2k"), plan.tier == "free",
        )
    }

    /**
     * A picked tier or frame rate reaches the live picture: on a LAN session, whose offer carries the profile, the
     * picture starts again with the new one ([applyMediaProfile]); a relay session takes its profile once, with its
     * offer (EvlaBexController.offerSession refuses a second), so there the pick applies from the next connect.
     */
    fun applyStreamProfile() {
        val hostId = uiState.value.liveSessionHostId ?: return
        if ((remoteSession.mediaState.value.transport ?: uiState.value.liveSessionTransport) == "public") return
        val profile = streamProfile(hostId, false)
        if (remoteSession.mediaState.value.appliedMediaProfile != profile) applyMediaProfile(profile, true)
    }

    /**
     * Applies [profile] to the live LAN picture (ControllerViewModelActions' tier pick): the LAN session's active
     * source starts again with it, as SwitchSourceCoroutine rebuilds a LAN picture; [videoTier], when given, is saved
     * for the host first. [restart] false only records it as the applied profile.
     */
    fun applyMediaProfile(profile: RemoteMediaProfile, restart: Boolean, videoTier: String? = null) {
        val hostId = uiState.value.liveSessionHostId ?: return
        if (videoTier != null) saveVideoTier(hostId, videoTier)
        val session = lanSession?.takeIf { it.hostDeviceId == hostId }
        val source = remoteSession.captureSource
        if (!restart || session == null || source == null) {
            remoteSession.mediaState.update { it.copy(appliedMediaProfile = profile) }
            return
        }
        connectJob5?.cancel()
        connectJob5 = viewModelScope.launch {
            try {
                remoteSession.applyConfig(session, source, profile, true)
            } catch (e: Throwable) {
                if (e is CancellationException && e !is TimeoutCancellationException) throw e
                Log.w("ArcController", "LAN picture did not restart with the new profile", e)
            }
        }
    }

    /** The hosts' last frames, kept encrypted per account (StateProvider kind 1 builds it as LastFrameCache; ScreenshotTask sends to it). */
    internal val frameSender: LastFrameVault by lazy { LastFrameVault(File(appContext().noBackupFilesDir, "last-frame-v1")) }

    // region h36
    // The steps whose first-commit names only their Java continuation frames hold (app/remote/ui/*Continuation.java):
    // each is the view model's own step under that name, and its other callers go through it.

    /**
     * One reconnect attempt (runWithTimeout, ControllerTaskLambda kind 0): connects again to the live host (or the one
     * last picked) and waits for that connect, 20 s at most (a guess); throws when it fails or times out. Guess: the
     * frame keeps a host id and one value (the connect job) across its wait.
     */
    suspend fun awaitSecureRoute() {
        retryRemoteConnectionRecovery()
        val connect = connectJob4
        withTimeout(20_000L) { connect?.join() }
        check(!uiState.value.connectionFailed) { "reconnect failed" }
    }

    /**
     * Shows the account [snapshot] that [service] returned (loadAccountSnapshot): dropped when it is for another account
     * than the stored [session] (null: the current one); else the account shows as signed in, its device directory is
     * refreshed (and kept as the encrypted checkpoint) and this device is reconciled with it. Failures are thrown.
     */
    suspend fun applyAccountDirectory(snapshot: AccountProviderSnapshot, session: AccountSession?, service: AccountServiceClient) {
        val accountId = snapshot.account?.accountId
        if (accountId == null || (session != null && session.accountId != accountId)) return
        uiState.update { it.copy(accountProvider = snapshot, accountMode = "signed-in") }
        applySignedInAccount(snapshot)
        deviceRegistration.refresh()
    }

    /**
     * The public picture's sources after a switch to [source] on host [deviceId] that could not be made in place
     * (restartPublicMedia, SwitchSourceCoroutine): the switch goes through the remote session again ([reuseCurrent] as
     * given), [onStage] is told once it is sent; returns the host's public sources (null when none) and the source now
     * active (null when the old one closed). Guess from the frame's four inputs and flag.
     */
    suspend fun refreshSources(
        deviceId: String,
        source: RemoteCaptureSource,
        reuseCurrent: Boolean,
        onStage: () -> Unit,
    ): Pair<List<RemoteCaptureSource>?, RemoteCaptureSource?> {
        check(uiState.value.liveSessionHostId == deviceId) { "host changed" }
        remoteSession.switchCaptureSource(source, null, android.os.SystemClock.elapsedRealtime(), reuseCurrent)
        onStage()
        val media = remoteSession.mediaState.value
        return media.publicSources.ifEmpty { null } to media.source
    }

    /** This phone's device identity (its id and key), which the account reconcile and the relay connect name. */
    suspend fun loadDeviceIdentity(): DeviceIdentityPublic = lanIdentity.currentDeviceIdentity()

    /** The stats report of [peer] (its getStats, for collectState), 1.5 s at most; null when none arrives. */
    @Suppress("UNCHECKED_CAST")
    suspend fun awaitResult(peer: PeerConnection): Map<String, app.session.KernelReceiverStat>? {
        val result = CompletableDeferred<Any?>().also { peer.getStats(app.session.StatsAndFrameSink(it)) }
        return withTimeoutOrNull(1_500L) { result.await() } as? Map<String, app.session.KernelReceiverStat>
    }

    /**
     * Whether host [hostId] answers on the LAN: heard already ([lanHosts]), or heard by a discovery run within 10 s;
     * each host that the run hears lands in [lanHosts]. A host not heard is reached through the relay (connectLanHost).
     */
    suspend fun isHostOnline(hostId: String): Boolean = lanHosts.containsKey(hostId) || withTimeoutOrNull(10_000L) {
        val found = CompletableDeferred<Unit>()
        val listener = launch {
            LanDiscovery(getApplication()).discover(
                onFound = { lanHosts[it.payload.identity.deviceId] = it; if (it.payload.identity.deviceId == hostId) found.complete(Unit) },
                onLog = {},
            )
        }
        found.await().also { listener.cancel() }
    } != null

    /**
     * Pairs the host of the binding [offer] with the signed-in account (pairing a PC by code, HostPairingKeys.bindHost):
     * the account redeems the offer and the host approves, the account's directory must then carry the host with the
     * offer's key, and the host is stored as paired (PairedHostRepository) so that it can be connected; [publish]
     * rebuilds the main list's rows after. Guess: the flag that the frame keeps is that last step.
     */
    suspend fun pairAccountDevice(offer: HostBindingOffer, publish: Boolean) {
        val service = accountService ?: throw ApiErrorException("account-service-unavailable", null)
        val account = uiState.value.accountProvider.account ?: throw ApiErrorException("account-session-required", null)
        // The directory is read with this phone's device access: without one loaded, the phone joins the account first.
        val directory = uiState.value.accountDeviceDirectory ?: service.claimDevice()
        service.redeemHostBinding(offer, account.accountId) {}
        val bound = service.refreshDirectory(offer, directory, 10, 1_000L) { service.fetchDirectory() }
        uiState.update { it.copy(accountDeviceDirectory = bound) }
        val host = offer.hostIdentity
        // Guess: pairing grants the capabilities that stay opt-in (view, input, clipboard); the user approved it.
        PairedHostRepository(getApplication()).registerHost(
            DeviceIdentityPublic(
                host.schemaVersion, host.deviceId, host.displayName, host.platform, host.appVersion, host.roles,
                host.publicKeyAlgorithm, host.publicKeySpkiBase64, host.publicKeyFingerprintSha256, host.createdAt, host.updatedAt,
            ),
            CapabilityPolicy.highImpactCapabilities,
            account.accountId,
        )
        if (publish) publishDevices()
    }

    /**
     * Runs the queued editor action [target] on the host (RemoteSession.sendShortcut) while its session takes input
     * (handleCommand, ControllerSyncContinuation kind 1); a failure is logged. Guess: the frame's PendingCommand is
     * this queue's item (Shortcut).
     */
    internal suspend fun runPendingCommand(target: Shortcut) {
        if (!isCurrentTarget(target.binding, target.permit)) return
        runCatching { remoteSession.sendShortcut(target.action) }
            .onFailure { if (it is CancellationException) throw it; Log.w("ArcController", "remote action failed", it) }
    }

    /**
     * The host's state of the power request [operationId] for [action] (sendPowerCommand): the request [type]
     * (power.prepare, power.commit with the prepare token [token], power.status) goes to the live host over the
     * session's command lane, and its reply is checked against the request. Guess: the frame's two kept strings are
     * the request's id and action, and [target] stays the caller's check.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend fun fetchState(type: String, target: RemotePowerTarget, action: String, operationId: String, token: String?): RemotePowerResult {
        val lane = hostCommandLane ?: throw IllegalStateException("power-unavailable")
        val request = PowerRequests.buildRequest(type, operationId, action, token)
        return RemotePowerParser.parseResult(hostReply(lane(type, request)), operationId, action)
    }
    // endregion h36

    // region h38
    /** The connection records' loader: the records page's state is [ControllerUiState.connectionRecords]. */
    private val connectionRecordsHandler = RetryHandler(
        { uiState.value.connectionRecords }, { page -> uiState.update { it.copy(connectionRecords = page) } }, { accountService }, ::onDeviceRemoved,
    )

    internal fun getStreamState(): RetryHandler = connectionRecordsHandler
    // endregion h38

    // region h41
    /**
     * Whether a drag may go out now (ConnectionRetryCoroutine2): a session takes input and the text typed so far has
     * reached the host ([confirmImePointerBoundary]). Guess: the first commit's readiness wait is that boundary.
     */
    suspend fun awaitReady(): Boolean = connectionSettings != null && confirmImePointerBoundary()

    /** The id of the capture source that input goes to now (RemoteSession.currentTarget); null before one. */
    fun currentTargetId(): String? = remoteSession.currentTarget()?.id
    // endregion h41

    // region h43
    /**
     * A session that the host closed because another device took it over (the relay's session-close with reason
     * remote-taken-over, thrown as public-session-closed:remote-taken-over) shows the taken-over notice instead of a
     * failure, as the first commit's notifyRemoteTakenOver does: no reconnect waits ([pendingConnect] stays unset) and
     * the notice's dialog connects again (reconnectAfterRemoteTakenOver). The relay's close names no device. Returns
     * whether [error] was that close.
     */
    private fun remoteTakenOver(hostId: String, error: Throwable): Boolean {
        if (error.message != "public-session-closed:" + app.session.SessionEndReason.REMOTE_TAKEN_OVER.wireName) return false
        uiState.update {
            it.copy(
                connectionTargetId = null, busyDeviceId = null, liveSessionHostId = null,
                remoteTakenOver = app.remote.ui.RemoteTakenOverNotice(hostId, null), diagnostic = "\u8fdc\u7a0b\u5df2\u65ad\u5f00",
            )
        }
        return true
    }
    // endregion h43
}
