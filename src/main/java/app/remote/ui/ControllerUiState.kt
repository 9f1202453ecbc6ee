package app.remote.ui

import app.account.AccountDeviceDirectory
import app.account.AccountPlanCatalog
import app.account.AccountPlanLimits
import app.account.AccountProviderSnapshot
import app.account.EndpointCapability
import app.account.SessionPlanLimits
import app.commerce.MembershipCampaign
import app.commerce.MembershipPromoCopy
import app.commerce.MobileCommerceProduct
import app.commerce.MobileCommercePresentation
import app.commerce.MobilePurchasePresentation
import app.commerce.MobileSubscription
import app.commerce.MobileSubscriptionPresentation
import app.commerce.ProviderStatus
import app.session.PrivacyScreenState
import app.session.RemoteCursorSupport
import app.transfer.TransferProgress
import account.AccountDeletionStatus
import account.AccountDeviceRemovalNotice
import account.ManagedAccountDataRights
import com.obdavan.remote.controller.ControllerPreferences
import com.obdavan.remote.controller.MagicButtonPreferences
import com.obdavan.remote.controller.reminder.MobileReminderPreferences
import com.obdavan.remote.controller.reminder.ReminderNotice
import com.obdavan.remote.controller.reminder.ReminderOpenNotice
import com.obdavan.remote.controller.reminder.ReminderSystemAuthorization
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import com.obdavan.remote.controller.remote.RemoteCodexUsage
import com.obdavan.remote.controller.remote.RemoteHostMetrics
import com.obdavan.remote.controller.remote.RemoteInputMethodStatus
import com.obdavan.remote.controller.remote.RemoteTaskActivity
import com.obdavan.remote.controller.transfer.TransferEntry

/**
 * Immutable snapshot of the controller screen; every property is a val, so a change is a new
 * instance made with copy(), and copy() is shallow, so lists, maps, sets and the preview ByteArray
 * are shared with the previous snapshot rather than duplicated.
 */
internal data class ControllerUiState(
    val remotePower: RemotePowerUiState,
    val remoteMediaProfileBusy: Boolean,
    val remoteMediaProfileError: ActionItem?,
    val remoteVideoTiers: Map<Long, RemoteVideoTierUiState>,
    val remoteFrameRateChosen: Boolean,
    val remoteReceivedVideoHeight: Int?,
    val showLastFrameOnConnect: Boolean,
    val remoteSoundEnabled: Boolean,
    val networkStatusEnabled: Boolean,
    val fitApplicationWindows: Boolean,
    val privacyScreenEnabled: Boolean,
    val remotePrivacyScreen: PrivacyScreenState,
    val remotePrivacyNotice: RemoteLagHint?,
    val remoteCursorShown: Boolean,
    val remoteCursorSupport: RemoteCursorSupport,
    val lagHintEnabled: Boolean,
    val lagHint: RemoteLagHint?,
    val remoteLanCeilingNotice: RemoteLagHint?,
    val remotePerfHint: RemotePerfHint?,
    val remoteSoundState: StreamState,
    val lastFramePlaceholder: RemoteLastFramePlaceholder?,
    val remoteVideoTierNotice: ActionItem?,
    val remoteHighFrameRate: Int?,
    val remoteMediaTargets: Map<Long, RemoteMediaChoices>,
    val remoteMediaChoices: RemoteMediaChoices?,
    val remoteDisplayFrameRate: Int?,
    val preferences: ControllerPreferences,
    val magicPreferences: MagicButtonPreferences,
    val accountProvider: AccountProviderSnapshot,
    val accountDeviceDirectory: AccountDeviceDirectory?,
    val accountConfigurationAvailable: Boolean,
    val accountBusy: Boolean,
    val accountMode: String,
    val accountMessage: ActionItem?,
    val accountAuthorizationUrl: String?,
    val phoneLoginCodeStep: Boolean,
    val phoneLoginMaskedNumber: String,
    val phoneLoginResendAt: Long,
    val phoneLoginError: ActionItem?,
    val accountDataRights: ManagedAccountDataRights?,
    val accountDeletionStatus: AccountDeletionStatus?,
    val commerce: MobileCommercePresentation,
    val subscriptions: MobileSubscriptionPresentation,
    val mobilePurchase: MobilePurchasePresentation,
    val paymentProviders: Set<PaymentProviderKind>,
    val googlePlayRestoreAvailable: Boolean,
    val membershipCatalog: List<MobileCommerceProduct>,
    val membershipPromoCopy: MembershipPromoCopy,
    val membershipCampaign: MembershipCampaign?,
    val accountPlan: AccountPlanLimits?,
    val planPurchaseOpen: Boolean,
    val planHighFpsTrial: Boolean,
    val sessionPlan: SessionPlanLimits?,
    val planCatalog: AccountPlanCatalog?,
    val trialAvailable: Boolean?,
    val commerceSubscriptions: List<MobileSubscription>,
    val trialBusy: Boolean,
    val trialMessage: ActionItem?,
    val reminderPreferences: MobileReminderPreferences,
    val reminderPushAvailable: Boolean,
    val reminderBusy: Boolean,
    val reminderMessage: ReminderNotice,
    val reminderSystemAuthorization: ReminderSystemAuthorization,
    val networkAvailable: Boolean,
    val remoteTrafficRouteStatus: String,
    val networkStatus: String,
    val localNetworkGranted: Boolean,
    val identityReady: Boolean,
    val identityFingerprint: String?,
    val localAccountDeviceId: String?,
    val scanning: Boolean,
    val deviceRefreshStatus: DeviceRefreshState,
    val devices: List<DiscoveredDeviceUi>,
    val loginDevices: LoginDevicesUiState,
    val connectionRecords: ConnectionRecordsUiState,
    val deviceAliases: Map<String, String>? = null,
    val deviceAliasAccountId: String? = null,
    val accountDeviceRemoval: AccountDeviceRemovalNotice?,
    val qrLoginServiceOff: Boolean,
    val qrLoginServiceAvailable: Boolean,
    val accountMaskedPhone: String?,
    val pairedHostIds: Set<String>,
    val busyDeviceId: String?,
    val connectionOperationRevision: Long,
    val connectionSessionGeneration: Long,
    val connectionTargetId: String?,
    val connectionInitialView: ConnectionStep,
    val connectionAwaitingSourceSelection: Boolean,
    val connectionPresentationReady: Boolean,
    val connectionFailed: Boolean,
    val connectionFailureKind: RemoteErrorKind?,
    val connectionFailureDetail: ActionItem?,
    val remoteTakeoverOffer: RemoteTakeoverOffer?,
    val remoteTakenOver: RemoteTakenOverNotice?,
    val liveSessionHostId: String?,
    val pendingDeviceSwitchId: String?,
    val deviceSwitchInProgress: Boolean,
    val deviceSwitchTargetId: String?,
    val disconnecting: Boolean,
    val pendingPublicRelayConsent: PublicRelayConsentRequest?,
    val publicRelayConsentBusy: Boolean,
    val liveSessionExpiresAt: String?,
    val liveSessionTransport: String?,
    val activeView: ConnectionStep,
    val remoteSources: List<RemoteCaptureSource>,
    val remoteSourcesLoading: Boolean,
    val remoteSourcesError: Boolean = false,
    val activeRemoteSourceId: String?,
    val remoteSourceSwitchTargetId: String?,
    val remoteSourceSwitchTargetName: String?,
    val remoteSourceSwitchFailed: Boolean,
    val remoteSourceMode: String,
    val remoteGrantedCapabilities: Set<EndpointCapability>,
    val remoteMessageDraft: String,
    val remoteMessageEditorGeneration: Int = 0,
    val remoteMessageBusy: Boolean,
    val remoteMessagePrepared: Boolean,
    val remoteScreenshotReady: Boolean,
    val remoteScreenshotPreviewPng: ByteArray?,
    val remoteImageOperationInProgress: Boolean,
    val remoteMessageStatus: String,
    val remotePhysicalKeyboardCaptured: Boolean,
    val remoteKeyboardRequest: Long,
    val remoteSecureKeyboardFailureBinding: String?,
    val remotePcKeyboardResets: Int,
    val remoteInputMethod: RemoteInputMethodStatus?,
    val remoteInputMethodBusy: Boolean,
    val hostMetrics: RemoteHostMetrics?,
    val codexUsage: RemoteCodexUsage?,
    val taskActivity: RemoteTaskActivity?,
    val telemetryRttMillis: Long?,
    val telemetryBitrateKbps: Long?,
    val telemetryStatus: String,
    val transferRootName: String?,
    val transferPath: String,
    val transferEntries: List<TransferEntry>,
    val localTransferItems: List<RemoteTransferLocalItemUiModel>,
    val selectedRemoteTransferPaths: Set<String>,
    val transferReceiveTreeUri: String?,
    val transferReceiveTreeLabel: String?,
    val transferMaxFileBytes: Long,
    val transferChunkBytes: Int,
    val transferProgress: TransferProgress,
    val settingsSaveRevision: Long,
    val settingsSaveMessage: ActionItem?,
    val reminderOpenNotice: ReminderOpenNotice?,
    val settingsSaveError: ActionItem?,
    val diagnostic: String,
    /** Set once the user starts an app update from the update prompt (ControllerAction2 kind 0). */
    val updateInProgress: Boolean = false,
    /** The SMS code typed into the phone sign-in form; the sign-in's completion clears it. */
    val phoneVerificationCode: String = "",
    /** System.currentTimeMillis() when the last sign-in code was sent; 0 when none is pending. */
    val phoneCodeSentAtMillis: Long = 0L,
    /** An account error that the account screen shows (PhoneSignInContinuation); null while none. */
    val accountError: ActionItem? = null,
    /** The connect step's status line ("正在连接", "已连接" or why it failed). */
    val connectionStatusText: String = "",
    /** The code of the last connect failure (ConnectionErrors); null while none. */
    val connectionFailure: String? = null,
    // region h1
    // endregion h1
    // region h2
    /** Whether a lost session is reconnected by itself (ControllerTaskLambda kind 0); on unless switched off (a guess). */
    val reconnectEnabled: Boolean = true,
    /** Whether the session in progress may be reconnected at all (ControllerTaskLambda kind 0); true by default (a guess). */
    val reconnectAllowed: Boolean = true,
    /** The title of the last failure the controller shows (a source switch's); blank while none. */
    val errorTitle: String = "",
    /** Set once a session was connected, so a failure reads as a lost session (SwitchSourceCoroutine); off by default. */
    val hadConnectedSession: Boolean = false,
    /** Whether a quick connect is in progress, whose timeline a public switch resets (nothing sets it yet; a guess). */
    val isQuickConnecting: Boolean = false,
    /** The hints after a source switch: pick a new source (the old one closed), or bring the PC app forward. */
    val showPcForegroundHintDialog: Boolean = false,
    val showPcBackgroundHintDialog: Boolean = false,
    // endregion h2
    // region h3
    // endregion h3
    // region h4
    /** Whether an account deletion request is under way (AccountDeletionCoroutine). */
    val accountDeletionBusy: Boolean = false,
    /** What the account deletion came to, or its progress while busy; null while none. */
    val accountDeletionNotice: LabelProvider? = null,
    // endregion h4
    // region h5
    /** Network recovery (RemoteCoroutine kind 3): whether it runs, whether the session is connected again, and
     *  what the last attempt met. */
    val recovering: Boolean = false,
    val connected: Boolean = false,
    val reconnectFailed: Boolean = false,
    val reconnectError: String? = null,
    val reconnectDetail: String? = null,
    /** The recovered session's audio route, streams, source and capabilities. */
    val audioRoute: String? = null,
    val streams: List<String> = emptyList(),
    val sourceId: String? = null,
    val sourceLabel: String? = null,
    val capabilities: Set<String> = emptySet(),
    /** The status line the recovery and the LAN session renewal show; null while none. */
    val statusText: String? = null,
    // endregion h5
    // region h6
    /** The host's name as the disconnected device panel shows it (ControllerViewModel.defaultHostLabel). */
    val hostLabel: String = "",
    /** The streams chosen for the live session; a disconnect clears them. */
    val selectedStreams: Set<String> = emptySet(),
    /** The live host session's id and token; blank while none runs. */
    val sessionId: String = "",
    val sessionToken: String = "",
    /** The live host's address; blank while none is connected. */
    val hostAddress: String = "",
    /** The host's media slot as the live session last reported it. */
    val mediaState: remote.session.RemoteMediaState = remote.session.RemoteMediaState(),
    /** Whether a device refresh connects to the picked device by itself (DeviceRefreshCoroutine.refreshAccountState). */
    val autoConnectEnabled: Boolean = false,
    /** The account failure that the last device refresh met; null while none. */
    val accountFailureNotice: AccountFailureNotice? = null,
    /** The text of the last LAN discovery failure (LanDiscoveryContinuation); null while none. */
    val errorState: String? = null,
    // endregion h6
    // region h7
    /** The power actions' authorization keys (RemotePowerActions.authorizationKey) that the user granted for the live host. */
    val authorizedPowerActions: Set<String> = emptySet(),
    /** The two string maps that TaskRunner kinds 6 and 7 replace; what they hold is not named (a guess: plain maps). */
    val primaryMap: Map<String, String> = emptyMap(),
    val secondaryMap: Map<String, String> = emptyMap(),
    // endregion h7
    // region h8
    /** Whether a press-move-release on the touchpad is sent as no drag (TouchpadListener); off by default. */
    val isDragDisabled: Boolean = false,
    // endregion h8
) {
    companion object {
        /** The state before anything has loaded: signed out, no devices, sources or session, every busy flag off. */
        fun initial() = ControllerUiState(
            remotePower = RemotePowerUiState(),
            remoteMediaProfileBusy = false,
            remoteMediaProfileError = null,
            remoteVideoTiers = emptyMap(),
            remoteFrameRateChosen = false,
            remoteReceivedVideoHeight = null,
            showLastFrameOnConnect = false,
            remoteSoundEnabled = false,
            networkStatusEnabled = false,
            fitApplicationWindows = false,
            privacyScreenEnabled = false,
            remotePrivacyScreen = PrivacyScreenState(),
            remotePrivacyNotice = null,
            remoteCursorShown = false,
            remoteCursorSupport = RemoteCursorSupport.UNKNOWN,
            lagHintEnabled = false,
            lagHint = null,
            remoteLanCeilingNotice = null,
            remotePerfHint = null,
            remoteSoundState = StreamState(),
            lastFramePlaceholder = null,
            remoteVideoTierNotice = null,
            remoteHighFrameRate = null,
            remoteMediaTargets = emptyMap(),
            remoteMediaChoices = null,
            remoteDisplayFrameRate = null,
            preferences = ControllerPreferences(),
            magicPreferences = MagicButtonPreferences(),
            accountProvider = AccountProviderSnapshot.signedOutSnapshot(),
            accountDeviceDirectory = null,
            accountConfigurationAvailable = false,
            accountBusy = false,
            accountMode = "signed-out",
            accountMessage = null,
            accountAuthorizationUrl = null,
            phoneLoginCodeStep = false,
            phoneLoginMaskedNumber = "",
            phoneLoginResendAt = 0L,
            phoneLoginError = null,
            accountDataRights = null,
            accountDeletionStatus = null,
            commerce = MobileCommercePresentation.idle(),
            subscriptions = MobileSubscriptionPresentation(),
            mobilePurchase = MobilePurchasePresentation(available = false, phase = ProviderStatus.NOT_CONFIGURED),
            paymentProviders = emptySet(),
            googlePlayRestoreAvailable = false,
            membershipCatalog = emptyList(),
            membershipPromoCopy = MembershipPromoCopy.DEFAULT,
            membershipCampaign = null,
            accountPlan = null,
            planPurchaseOpen = false,
            planHighFpsTrial = false,
            sessionPlan = null,
            planCatalog = null,
            trialAvailable = null,
            commerceSubscriptions = emptyList(),
            trialBusy = false,
            trialMessage = null,
            reminderPreferences = MobileReminderPreferences(),
            reminderPushAvailable = false,
            reminderBusy = false,
            reminderMessage = ReminderNotice.OFF,
            reminderSystemAuthorization = ReminderSystemAuthorization.NOT_DETERMINED,
            networkAvailable = false,
            remoteTrafficRouteStatus = "",
            networkStatus = "",
            localNetworkGranted = false,
            identityReady = false,
            identityFingerprint = null,
            localAccountDeviceId = null,
            scanning = false,
            deviceRefreshStatus = DeviceRefreshState.SUCCEEDED,
            devices = emptyList(),
            loginDevices = LoginDevicesUiState(),
            connectionRecords = ConnectionRecordsUiState(),
            accountDeviceRemoval = null,
            qrLoginServiceOff = false,
            qrLoginServiceAvailable = false,
            accountMaskedPhone = null,
            pairedHostIds = emptySet(),
            busyDeviceId = null,
            connectionOperationRevision = 0L,
            connectionSessionGeneration = 0L,
            connectionTargetId = null,
            connectionInitialView = ConnectionStep.REMOTE,
            connectionAwaitingSourceSelection = false,
            connectionPresentationReady = false,
            connectionFailed = false,
            connectionFailureKind = null,
            connectionFailureDetail = null,
            remoteTakeoverOffer = null,
            remoteTakenOver = null,
            liveSessionHostId = null,
            pendingDeviceSwitchId = null,
            deviceSwitchInProgress = false,
            deviceSwitchTargetId = null,
            disconnecting = false,
            pendingPublicRelayConsent = null,
            publicRelayConsentBusy = false,
            liveSessionExpiresAt = null,
            liveSessionTransport = null,
            activeView = ConnectionStep.REMOTE,
            remoteSources = emptyList(),
            remoteSourcesLoading = false,
            activeRemoteSourceId = null,
            remoteSourceSwitchTargetId = null,
            remoteSourceSwitchTargetName = null,
            remoteSourceSwitchFailed = false,
            remoteSourceMode = "",
            remoteGrantedCapabilities = emptySet(),
            remoteMessageDraft = "",
            remoteMessageBusy = false,
            remoteMessagePrepared = false,
            remoteScreenshotReady = false,
            remoteScreenshotPreviewPng = null,
            remoteImageOperationInProgress = false,
            remoteMessageStatus = "",
            remotePhysicalKeyboardCaptured = false,
            remoteKeyboardRequest = 0L,
            remoteSecureKeyboardFailureBinding = null,
            remotePcKeyboardResets = 0,
            remoteInputMethod = null,
            remoteInputMethodBusy = false,
            hostMetrics = null,
            codexUsage = null,
            taskActivity = null,
            telemetryRttMillis = null,
            telemetryBitrateKbps = null,
            telemetryStatus = "",
            transferRootName = null,
            transferPath = "",
            transferEntries = emptyList(),
            localTransferItems = emptyList(),
            selectedRemoteTransferPaths = emptySet(),
            transferReceiveTreeUri = null,
            transferReceiveTreeLabel = null,
            transferMaxFileBytes = 0L,
            transferChunkBytes = 0,
            transferProgress = TransferProgress(),
            settingsSaveRevision = 0L,
            settingsSaveMessage = null,
            reminderOpenNotice = null,
            settingsSaveError = null,
            diagnostic = "",
        )
    }
}
