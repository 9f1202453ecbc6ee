/*
 * Carries a device's form factor and its optional OS version and model.
 */
package account

data class AccountDeviceClientInfo(
    val formFactor: String,
    val osVersion: String?,
    val model: String?
)
