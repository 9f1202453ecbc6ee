package app.remote.ui

/**
 * Equality covers all four fields, and a null kind counts as a value.
 */
data class LoginDeviceTarget(
    val deviceId: String,
    val displayName: String,
    val kind: String?,
    val fromDevicePage: Boolean,
)
