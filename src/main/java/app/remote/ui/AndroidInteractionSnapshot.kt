/*
 * Holds one immutable view of the app's interaction state, covering sign-in, device discovery and
 * refresh, connection and device switching, media status and remote source switching. As a data
 * class it compares by value and supports copy, so a new snapshot can differ from the previous one
 * in a single field.
 */
package app.remote.ui

data class AndroidInteractionSnapshot(
    val accountMode: String,
    val accountBusy: Boolean,
    val accountAuthorizationPending: Boolean,
    val accountFailed: Boolean,
    val scanning: Boolean,
    val discoveryFailed: Boolean,
    val deviceRefreshStatus: DeviceRefreshState,
    val busyDeviceId: String?,
    val busyDeviceName: String?,
    val connectionFallbackInProgress: Boolean,
    val connectionTargetId: String?,
    val connectionAwaitingSourceSelection: Boolean,
    val connectionPresentationReady: Boolean,
    val connectionFailed: Boolean,
    val connectionFailureKind: RemoteErrorKind?,
    val connectionFailureDetail: LabelProvider?,
    val liveSessionHostId: String?,
    val deviceSwitchInProgress: Boolean,
    val deviceSwitchTargetId: String?,
    val deviceSwitchTargetName: String?,
    val disconnecting: Boolean,
    val mediaStatus: String,
    val mediaConnected: Boolean,
    val mediaPresentationReady: Boolean,
    val mediaFailed: Boolean,
    val mediaRecoveryFailed: Boolean,
    val activeRemoteSourceId: String?,
    val sourceSwitchTargetId: String?,
    val sourceSwitchTargetName: String?,
    val sourceSwitchFailed: Boolean,
)
