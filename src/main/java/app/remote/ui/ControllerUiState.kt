package app.remote.ui

import app.account.AccountDeviceDirectory
import app.account.AccountPlanCatalog
import app.account.AccountPlanLimits
import app.account.AccountProviderSnapshot
import app.account.SessionPlanLimits
import app.commerce.MembershipCampaign
import app.commerce.MembershipPromoCopy
import app.commerce.MobileCommercePresentation
import app.commerce.MobilePurchasePresentation
import app.commerce.MobileSubscriptionPresentation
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
import com.obdavan.remote.controller.remote.RemoteCodexUsage
import com.obdavan.remote.controller.remote.RemoteHostMetrics
import com.obdavan.remote.controller.remote.RemoteInputMethodStatus
import com.obdavan.remote.controller.remote.RemoteTaskActivity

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
    val accountMessage: DeviceError,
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
    val membershipCatalog: List<MobilePlanProduct>,
    val membershipPromoCopy: MembershipPromoCopy,
    val membershipCampaign: MembershipCampaign?,
    val accountPlan: AccountPlanLimits?,
    val planPurchaseOpen: Boolean,
    val planHighFpsTrial: Boolean,
    val sessionPlan: SessionPlanLimits?,
    val planCatalog: AccountPlanCatalog?,
    val trialAvailable: Boolean?,
    val commerceSubscriptions: List<SubscriptionView>,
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
    val devices: List<ReconnectDevice>,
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
    val remoteSources: List<RemoteSourceUiModel>,
    val remoteSourcesLoading: Boolean,
    val remoteSourcesError: Boolean = false,
    val activeRemoteSourceId: String?,
    val remoteSourceSwitchTargetId: String?,
    val remoteSourceSwitchTargetName: String?,
    val remoteSourceSwitchFailed: Boolean,
    val remoteSourceMode: String,
    val remoteGrantedCapabilities: Set<RemoteCapability>,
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
    val transferEntries: List<RemoteTransferEntryUiModel>,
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
)
