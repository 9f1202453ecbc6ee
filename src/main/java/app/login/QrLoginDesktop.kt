/*
 * Holds a desktop's QR-login request: platform, name, version, optional network hints, request
 * time and two confirmation flags.
 */
package app.login

import java.time.Instant

data class QrLoginDesktop(
    val platform: String,
    val deviceName: String,
    val appVersion: String,
    val approximateNetwork: String?,
    val sameNetwork: Boolean?,
    val requestedAt: Instant,
    val deviceNameSelfReported: Boolean,
    val extraConfirmationRequired: Boolean,
)
