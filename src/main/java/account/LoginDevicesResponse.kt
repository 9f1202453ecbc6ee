/*
 * Holds a validated login-device listing with its account, current device, verification expiry and
 * devices.
 */
package account

data class LoginDevicesResponse(
    val accountId: String,
    val generatedAt: String,
    val currentDeviceId: String,
    val verifiedUntil: String?,
    val devices: List<LoginDeviceView>
)
