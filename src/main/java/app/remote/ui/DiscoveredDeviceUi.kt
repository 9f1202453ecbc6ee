/*
 * Holds immutable display values for one discovered device; as a data class it is compared and
 * copied by value.
 */
package app.remote.ui

/**
 * Only physicalKeyboardAvailable, inputMethodAvailable and accountAuthorizationAvailable default
 * to false. Every other field, nullable ones included, must be passed.
 */
data class DiscoveredDeviceUi(
    val deviceId: String,
    val displayName: String,
    val nativeDisplayName: String,
    val alias: String?,
    val platform: String,
    val address: String?,
    val remotePort: Int?,
    val pairingPort: Int?,
    val pairingAvailable: Boolean,
    val trusted: Boolean,
    val connectionReady: Boolean,
    val publicConnectionReady: Boolean,
    val publicConnectionAllowed: Boolean,
    val publicRelayConsentAvailable: Boolean,
    val sessionReady: Boolean,
    val busy: Boolean,
    val fingerprint: String,
    val capabilities: List<String>,
    val lastSeenEpochMillis: Long,
    val presence: DevicePresenceUi,
    val physicalKeyboardAvailable: Boolean = false,
    val inputMethodAvailable: Boolean = false,
    val accountOwned: Boolean,
    val accountAuthorizationAvailable: Boolean = false,
)
