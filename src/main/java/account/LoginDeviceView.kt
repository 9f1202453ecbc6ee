/*
 * Describes one device for display: identity, platform, activity, host binding, and whether it is
 * current.
 */
package account

data class LoginDeviceView(
    val deviceId: String,
    val displayName: String,
    val kind: String,
    val platform: String,
    val osVersion: String?,
    val appVersion: String,
    val online: Boolean,
    val lastActiveAt: String?,
    val claimedAt: String,
    val current: Boolean,
    val hostDeviceId: String?,
    val hostBound: Boolean,
)
